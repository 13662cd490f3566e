/*
 * Runs a subclass's web call off the main thread and reports the outcome to a listener on the main
 * thread. doInBackground resets the one reused Holder, calls doWebserviceCall, and on a successful
 * response runs doParsing and then setData. onPostExecute picks onSuccess, onUnAuthorized for 401
 * or 403, or onError with the status code, and then calls onAlways.
 */
package com.zenredor.util.tasks;

import android.os.AsyncTask;

import okhttp3.Response;

public abstract class BAsync<T> extends AsyncTask<Void, Void, BAsync.Holder<T>> {

    private BAsyncListener<T> listener;

    private boolean mIsFetching = false;

    private Holder<T> mHolder;

    public BAsync(BAsyncListener<T> listener) {
        this.listener = listener;

        mHolder = new Holder<>();
    }

    @Override
    protected Holder<T> doInBackground(Void... params) {

        // mIsFetching stays true from the start of background work until onPostExecute delivers
        // the result.
        mIsFetching = true;

        mHolder.obj = null;
        mHolder.response = null;

        // 997 marks a missing or failed response
        try {
            // Any exception here leaves the response null, which onPostExecute reports as error
            // 997.
            mHolder.response = doWebserviceCall();

        } catch (Exception e) {
            e.printStackTrace();
            mHolder.response = null;
        }


        try {

            if (mHolder.response != null && mHolder.response.isSuccessful()) {

                // If doParsing throws, obj stays null, yet onSuccess still receives it, because
                // success is judged by the HTTP status alone.
                mHolder.obj = doParsing(mHolder.response);
                setData(mHolder.obj);

            } else if (mHolder.response != null) {
                // A failed response is never parsed, so its body is closed here.
                mHolder.response.body().close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mHolder;
    }

    @Override
    protected void onPostExecute(BAsync.Holder<T> holder) {
        mIsFetching = false;

        if (listener == null) return;

        if (holder.response == null) {
            listener.onError(997);
            listener.onAlways();
            return;
        }

        if (holder.response.isSuccessful()) {
            listener.onSuccess(holder.obj);
        } else {
            if (holder.response.code() == 401 || holder.response.code() == 403) {
                listener.onUnAuthorized(holder.response.code());
            } else {
                listener.onError(holder.response.code());
            }
        }

        listener.onAlways();
    }
    protected abstract T doParsing(Response response) throws Exception;

    protected abstract Response doWebserviceCall() throws Exception;

    protected abstract void setData(T object) throws Exception;

    public boolean isFetching() {
        return mIsFetching;
    }

    public static class Holder<T> {
        Response response;
        T obj;
    }

    public interface BAsyncListener<T> {

        void onSuccess(T obj);

        void onUnAuthorized(int responseCode);

        void onError(int responseCode);

        void onAlways();
    }
}
