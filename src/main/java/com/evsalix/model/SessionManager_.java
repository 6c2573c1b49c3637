/*
 * Subclass of SessionManager that supplies its dependencies and moves two of its calls to other
 * threads. getInstance_ builds one instance for the whole process on the application context, and
 * init_ hands that context to set_context and creates the REST clients. createFbPublishConnection
 * is posted to the main looper, and addIdentityToEvsalix runs on BackgroundExecutor. The
 * constructor is private, so getInstance_ is the only way to get an instance with its clients set.
 */
package com.evsalix.model;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evsalix.MediasetRestClient_;
import com.evsalix.rest.RestClientProxy_;
import com.facebook.Session;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SessionManager_ extends SessionManager {
    private Context context_;
    private static SessionManager_ instance_;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread calls.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private SessionManager_(Context context) {
        context_ = context;
    }

    /**
     * The instance is created once with the application context. It is stored before its beans
     * are injected, because RestClientProxy_ reaches back here through the header interceptor.
     */
    public static SessionManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current notifier is detached while init_ runs, and the caller's notifier is put
            // back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, never the passed Activity, so the singleton does
            // not hold on to a screen.
            instance_ = new SessionManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // SessionManager has no root context of its own: set_context opens its preferences.
        set_context(context_);
        restClientProxy = RestClientProxy_.getInstance_(context_);
        mediasetRestClient = new MediasetRestClient_(context_);
    }

    @Override
    public void createFbPublishConnection(final Activity context, final Session.StatusCallback facebookPublishCallback) {
        // Returns at once. The super call runs later on the main thread, so the caller sees
        // neither its result nor its exceptions.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SessionManager_.super.createFbPublishConnection(context, facebookPublishCallback);
            }

        }
        );
    }

    @Override
    public void addIdentityToEvsalix(final String provider, final String token, final String tokenSecret, final SessionManager.AddIdentityListener listener) {
        // Empty id and serial with zero delay: the task runs as soon as the executor can, with no
        // key to cancel it by.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SessionManager_.super.addIdentityToEvsalix(provider, token, tokenSecret, listener);
                } catch (Throwable e) {
                    // A failure is handed to the default uncaught-exception handler instead of
                    // being lost on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }
}
