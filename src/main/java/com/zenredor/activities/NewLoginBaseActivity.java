/*
 * Base for the new-login screens that turns API failures into hidden progress and a generic error
 * message. Subclasses set requestTag in initRequestTag. When it is null or empty, every
 * ApiCallFailedEvent is handled; otherwise only events whose tag equals it are handled.
 */
package com.zenredor.activities;

import android.text.TextUtils;

import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.util.widgets.ErrorUtils;

import org.greenrobot.eventbus.Subscribe;

public abstract class NewLoginBaseActivity extends BaseActivityNew {

    protected String requestTag;

    @Subscribe
    public void onApiError(ApiCallFailedEvent apiCallFailedEvent) {
        if (TextUtils.isEmpty(requestTag)) {
            hideProgress();
            showApiError();
        } else if (requestTag.equals(apiCallFailedEvent.getTag())) {
            hideProgress();
            showApiError();
        }
    }

    protected void showApiError() {
        ErrorUtils.showError(contentContainer, "Something went wrong. Please try again later");
    }

    abstract void initRequestTag();

}
