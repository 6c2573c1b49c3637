/*
 * Base class that forwards progress dialogs, alerts and REST error handling to the host
 * DSActivity. Each forwarding method fetches the host and does nothing when the fragment has no
 * activity, so work that finishes after detach does not fail in these helpers.
 */
package com.evsalix.fragment;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.evsalix.AppDelegate;
import com.evsalix.R;
import com.evsalix.activity.DSActivity;

public abstract class DSFragment extends Fragment {

    //
    // Context getters
    //

    protected DSActivity getDSActivity() {

        // The cast throws ClassCastException if the host is not a DSActivity; when detached the
        // result is null.
        return (DSActivity) getActivity();

    }

    protected AppDelegate getAppDelegate() {

        // Unlike the helpers below, this has no null check and needs an attached activity.
        return (AppDelegate) getActivity().getApplication();

    }

    //
    // Progress dialog
    //

    public void showProgressDialog(String title, String message) {

        DSActivity activity = getDSActivity();
        if (activity != null) {
            activity.showProgressDialog(title, message);
        }

    }

    public void showProgressDialog() {

        DSActivity activity = getDSActivity();
        if (activity != null) {
            activity.showProgressDialog();
        }

    }

    public void dismissProgressDialog() {

        DSActivity activity = getDSActivity();
        if (activity != null) {
            activity.dismissProgressDialog();
        }

    }

    //
    // Alerts
    //

    public void showAlert(String title, String message) {

        DSActivity activity = getDSActivity();
        if (activity != null) {
            activity.showAlert(title, message);
        }

    }

    public void showAlert(String title, String message, DialogInterface.OnClickListener onClickListener) {

        DSActivity activity = getDSActivity();
        if (activity != null) {
            activity.showAlert(title, message, onClickListener);
        }

    }

    public void showAlert(String title, String message, String positiveButtonTitle, DialogInterface.OnClickListener positiveOnClickListener, String negativeButtonTitle, DialogInterface.OnClickListener negativeOnClickListener) {

        DSActivity activity = getDSActivity();
        if (activity != null) {
            activity.showAlert(title, message, positiveButtonTitle, positiveOnClickListener, negativeButtonTitle, negativeOnClickListener);
        }

    }

    //
    // Rest clients
    //

    public void handleRestClientException(Exception exception) {

        // Subclasses calling this share the host's handling, so their REST errors are shown the
        // same way.
        DSActivity activity = getDSActivity();
        if (activity != null) {
            activity.handleRestClientException(exception);
        }

    }

    //
    // Mediaset Errors
    //

    public void handleMediasetError(int errorCode) {

        // errorCode is not used; every code closes the progress dialog and shows the same general
        // error message.
        dismissProgressDialog();
        showAlert(null, getString(R.string.general_error));

    }

}
