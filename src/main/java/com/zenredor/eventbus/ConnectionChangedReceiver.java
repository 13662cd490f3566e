/*
 * Turns each connectivity broadcast it receives into an EventBus post: if NetworkUtils.isOnline
 * reports a connection it posts the shared restored constant, otherwise the shared lost constant,
 * on the default bus.
 */
package com.zenredor.eventbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenredor.util.NetworkUtils;

import org.greenrobot.eventbus.EventBus;

public class ConnectionChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isOnline(context)) {
            EventBus.getDefault().post(ConnectivityEvent.CONNECTION_RESTORED_EVENT);
        } else {
            EventBus.getDefault().post(ConnectivityEvent.CONNECTION_LOST_EVENT);
        }
    }
}
