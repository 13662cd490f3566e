package com.zenredor.util.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.zenredor.eventbus.ObsoleteTokenEvent;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * The server answers 412 (Precondition Failed) to a request made with an obsolete token; an
 * ObsoleteTokenEvent is then posted on the main thread so the user is signed out.
 */
public class ObsoleteTokenCheckInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 412) {
            new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new ObsoleteTokenEvent()));
        }
        return response;
    }
}
