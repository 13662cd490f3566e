/*
 * OkHttp interceptor that blocks requests while the device is offline and reports connectivity
 * changes on the EventBus. When offline, it marks the App offline, posts a failure event and
 * throws NoInternetException, so the call fails as an IOException. Only POST and PATCH failures
 * carry the translated error message. When online, it clears the offline flag and posts a restore
 * event, once, on the first request after an offline spell.
 */
package com.zenredor.util.retrofit;

import android.content.Context;

import com.zenredor.App;
import com.zenredor.eventbus.ConnectivityEvent;
import com.zenredor.util.NetworkUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class ConnectivityCheckInterceptor implements Interceptor {
    private Context mContext;

    public ConnectivityCheckInterceptor(Context context) {
        mContext = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (!NetworkUtils.isOnline(mContext)) {
            App.getInstance().setOffline(true);
            // Method names are compared ignoring case. A GET therefore posts the shared event that
            // carries no message.
            if (shouldRequestShowConnectionErrorMessage(chain.request())) {
                EventBus.getDefault().post(new ConnectivityEvent(ConnectivityEvent.ConnectivityEventType.API_CALL_FAILED,App.data.getTranslation().connectionError)
                );
            } else {
                EventBus.getDefault().post(ConnectivityEvent.API_CALL_FAILED_EVENT);
            }
            // Throwing here ends the chain, so the later interceptors and the network never see
            // this request.
            throw new NoInternetException();
        } else {
            boolean wasOffline;
            // Reading and clearing the flag under one class lock means that, among concurrent
            // online requests, only one sees wasOffline as true and posts the restore event.
            synchronized (ConnectivityCheckInterceptor.class) {
                wasOffline = App.getInstance().isOffline();
                App.getInstance().setOffline(false);
            }
            if (wasOffline) {
                EventBus.getDefault().post(ConnectivityEvent.CONNECTION_RESTORED_EVENT);
            }
        }
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();
        Request newRequest = requestBuilder.build();
        return chain.proceed(newRequest);
    }

    /**
     * If it's a post/patch request show connection error message
     */
    private boolean shouldRequestShowConnectionErrorMessage(Request request) {
        return request.method().equalsIgnoreCase("post") || request.method().equalsIgnoreCase("patch");
    }
}
