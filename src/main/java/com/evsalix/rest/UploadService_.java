/*
 * Concrete service that sets the two beans before UploadService.onCreate runs and moves
 * syncUserStoriesToTheCloud onto BackgroundExecutor, so the upload pass stays off the main thread.
 */
package com.evsalix.rest;

import android.content.Context;

import com.evsalix.model.SessionManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class UploadService_
    extends UploadService
{


    @Override
    public void onCreate() {
        // The beans are set before the parent onCreate, which starts the upload pass that uses
        // them.
        init_();
        super.onCreate();
    }

    private void init_() {
        restClientProxy = RestClientProxy_.getInstance_(this);
        sessionManager = SessionManager_.getInstance_(this);
    }

    public static UploadService_.IntentBuilder_ intent(Context context) {
        return new UploadService_.IntentBuilder_(context);
    }

    @Override
    public void syncUserStoriesToTheCloud() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // Any throwable from the pass goes to the default uncaught-exception handler
                    // instead of being lost in the executor.
                    UploadService_.super.syncUserStoriesToTheCloud();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }



        });
    }


    /**
     * Builds start intents aimed at this class.
     */
    public static class IntentBuilder_
        extends ServiceIntentBuilder<UploadService_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, UploadService_.class);
        }

    }

}
