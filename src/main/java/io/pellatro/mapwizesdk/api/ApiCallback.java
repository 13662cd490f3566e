/*
 * Receives an asynchronous call's outcome: its result on success, or its error on failure.
 */
package io.pellatro.mapwizesdk.api;

public interface ApiCallback<T> {

    void onSuccess(T object);

    void onFailure(Throwable t);
}
