/*
 * Event with a connectivity type and an optional message. The three shared instances carry no
 * message, so getMessage returns null for them; sending a message needs a new instance made with
 * the public constructor.
 */
package com.zenredor.eventbus;

public class ConnectivityEvent {

    public enum ConnectivityEventType {
        API_CALL_FAILED,
        CONNECTION_LOST,
        CONNECTION_RESTORED
    }

    public static final ConnectivityEvent API_CALL_FAILED_EVENT = new ConnectivityEvent(ConnectivityEventType.API_CALL_FAILED, null);
    public static final ConnectivityEvent CONNECTION_LOST_EVENT = new ConnectivityEvent(ConnectivityEventType.CONNECTION_LOST, null);
    public static final ConnectivityEvent CONNECTION_RESTORED_EVENT = new ConnectivityEvent(ConnectivityEventType.CONNECTION_RESTORED, null);

    public final ConnectivityEventType type;
    private final String message;

    public ConnectivityEvent(ConnectivityEventType type, String message) {
        this.type = type;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
