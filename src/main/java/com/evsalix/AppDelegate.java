/*
 * Holds app-wide state and UI helpers. onCreate stores the application context in a static field,
 * sets up the ORM, the image loader and the feedback SDK, and runs the one-time story file
 * migration. The loaded menu lives in dsMenu: loadMenu sets it and logout clears it. Progress
 * dialogs and alerts are built inside runnables posted to a main-looper handler, so worker threads
 * can call them, and the single progressDialog field is touched only inside those runnables.
 * handleRestClientException turns a failed server call into an alert through showAlert.
 */
package com.evsalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.evsalix.activity.MainActivity_;
import com.evsalix.components.DSFilesMigrationManager;
import com.evsalix.model.DSMenu;
import com.evsalix.model.DSServerError;
import com.evsalix.model.SessionManager;
import com.evsalix.model.SessionManager_;
import com.evsalix.rest.RestClientProxy_;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * The application: it keeps the static context and the menu, and shows the app-wide progress
 * dialog and the alerts. Any thread may call the dialog and alert methods; they run on the main
 * thread.
 */
public class AppDelegate extends Application {

    /**
     * Set in onCreate and null before it, so getContext() is only usable once the Application has
     * been created.
     */
    private static Context context;

    /**
     * Bound to the main looper, so every posted runnable below runs on the UI thread whichever
     * thread calls. Posts run in call order, so a show followed by a dismiss ends with no dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DSMenu dsMenu;

    /**
     * The one progress dialog. It is read and written only inside posted runnables, all on the
     * main thread, so it needs no locking.
     */
    private ProgressDialog progressDialog;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        ActiveAndroid.initialize(this);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        UserVoice.init(new Config(getString(R.string.uservoice_site)), this);

        // Moves the local story files of the old app once
        SessionManager sessionManager = SessionManager_.getInstance_(this);
        // The flag stays false when migrateUserStoriesFiles returns false, so a failed migration
        // is tried again on the next start.
        if (!sessionManager.getFilesMigrated()) {
            sessionManager.setFilesMigrated(DSFilesMigrationManager.migrateUserStoriesFiles());
        }
    }

    //
    // Menu
    //

    public DSMenu getDSMenu() {
        return dsMenu;
    }

    /**
     * Loads the menu from the server, on the calling thread. It leaves getDSMenu() set, or throws.
     */
    public void loadMenu(Activity activity) {
        // This is a blocking network call, so run it off the main thread. Exceptions from the REST
        // client, such as HTTP status errors, reach the caller, which can pass them to
        // handleRestClientException.
        DSMenu menu = RestClientProxy_.getInstance_(activity).getClient().getMenu().getBody();

        // An empty body gives null. Throwing here keeps dsMenu at its previous value instead of
        // clearing it.
        if (menu == null) {
            throw new IllegalStateException("/menu.json gave no menu");
        }
        dsMenu = menu;
    }

    //
    // Progress dialog
    //

    public void showProgressDialog(Activity activity) {
        showProgressDialog(activity, null, null);
    }

    public void showProgressDialog(final Activity activity, final String title, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // One dialog for the whole app: a dialog still showing is replaced
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Cleared even when the dialog is not showing, so a dialog that was dismissed
                // elsewhere is not kept.
                progressDialog = null;

                // No dialog is attached to a finishing activity; the field then stays null.
                if (!activity.isFinishing()) {
                    progressDialog = ProgressDialog.show(activity, title, message);
                }
            }
        });
    }

    /**
     * Posted like the show, so it runs after any show posted earlier and dismisses that dialog.
     */
    public void dismissProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        });
    }

    //
    // Alerts
    //

    public void showAlert(Activity activity, String title, String message) {
        showAlert(activity, title, message, null);
    }

    public void showAlert(Activity activity, String title, String message, DialogInterface.OnClickListener positiveOnClickListener) {
        // Gives a single OK button; there is no negative button because negativeText is null.
        showAlert(activity, title, message, activity.getString(R.string.common_word_ok), positiveOnClickListener, null, null);
    }

    public void showAlert(final Activity activity, final String title, final String message,
                          final String positiveText, final DialogInterface.OnClickListener positiveOnClickListener,
                          final String negativeText, final DialogInterface.OnClickListener negativeOnClickListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, not when it is posted, because the activity may
                // have started finishing in between.
                if (activity.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positiveText, positiveOnClickListener);
                // The negative button appears only when its text is given. A null listener makes a
                // button simply close the dialog.
                if (negativeText != null) {
                    builder.setNegativeButton(negativeText, negativeOnClickListener);
                }
                builder.show();
            }
        });
    }

    //
    // Errors
    //

    /**
     * Shows the error that the server sent in its body ({"error":{"title","message"}}), or the
     * general error. With no activity it only logs.
     */
    public void handleRestClientException(Exception e, Activity activity) {
        // Always logged, even when no alert can be shown.
        Log.e(AppDelegate.class.getSimpleName(), "Server call failed", e);

        if (activity == null) {
            return;
        }

        String title = null;
        String message = null;

        // Only HTTP status errors carry a response body. Other exceptions, such as a lost
        // connection, go straight to the general message.
        if (e instanceof HttpStatusCodeException) {
            try {
                // For example, a body that maps to title "Oops" and message "Bad input" shows
                // those two strings. An empty body makes Gson return null, which skips the
                // assignments.
                DSServerError error = new Gson().fromJson(((HttpStatusCodeException) e).getResponseBodyAsString(), DSServerError.class);
                if (error != null) {
                    title = error.getTitle();
                    message = error.getMessage();
                }
            } catch (RuntimeException parseError) {
                Log.e(AppDelegate.class.getSimpleName(), "Unreadable error body", parseError);
            }
        }

        // When the server sends a title but no message, its title is kept and the general message
        // fills in.
        if (message == null) {
            message = activity.getString(R.string.general_error);
        }
        showAlert(activity, title, message);
    }

    //
    // Session
    //

    public void logout(Activity activity) {
        // Clears the stored session, then drops the cached menu so the next user loads their own.
        SessionManager_.getInstance_(activity).logout();
        dsMenu = null;

        Intent intent = new Intent(activity, MainActivity_.class);
        // CLEAR_TOP removes the activities above an existing MainActivity_. NEW_TASK is added as
        // well, and the calling activity finishes itself afterwards.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
