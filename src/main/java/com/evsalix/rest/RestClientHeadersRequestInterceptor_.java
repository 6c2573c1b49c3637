/*
 * Hands out one shared header interceptor, created on first request and wired to the session
 * manager before it is returned.
 */
package com.evsalix.rest;

import android.content.Context;

import com.evsalix.model.SessionManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RestClientHeadersRequestInterceptor_ extends RestClientHeadersRequestInterceptor {
    private Context context_;
    private static RestClientHeadersRequestInterceptor_ instance_;

    private RestClientHeadersRequestInterceptor_(Context context) {
        context_ = context;
    }

    public static RestClientHeadersRequestInterceptor_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context rather than the caller's, since the static instance
            // outlives any one screen.
            instance_ = new RestClientHeadersRequestInterceptor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        sessionManager = SessionManager_.getInstance_(context_);
    }

}
