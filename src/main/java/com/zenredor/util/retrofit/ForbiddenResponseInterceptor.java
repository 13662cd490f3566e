package com.zenredor.util.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.zenredor.eventbus.ForbiddenEvent;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts a ForbiddenEvent on the main thread for every 403 answer; the response itself goes on to
 * the caller.
 */
public class ForbiddenResponseInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 403) {
            new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new ForbiddenEvent()));
        }
        return response;
    }
}
