/*
 * Each call builds a new proxy with its own client and template, all sharing the one header
 * interceptor; init runs during construction.
 */
package com.evsalix.rest;

import android.content.Context;

public final class RestClientProxy_ extends RestClientProxy {
    private Context context_;

    private RestClientProxy_(Context context) {
        context_ = context;
        init_();
    }

    public static RestClientProxy_ getInstance_(Context context) {
        return new RestClientProxy_(context);
    }

    private void init_() {
        restClientHeadersRequestInterceptor = RestClientHeadersRequestInterceptor_.getInstance_(context_);
        client = new RestClient_(context_);
        init();
    }

    /**
     * Rewires with a new client for the given context and configures it again.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
