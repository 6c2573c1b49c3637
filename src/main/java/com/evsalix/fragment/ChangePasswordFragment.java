/*
 * Lets a user set a new password in one of two modes chosen by mSkipToken. With a reset token,
 * afterViews checks the token on a background thread and fills the name and picture from the
 * server reply. With mSkipToken true, the logged-in user comes from the session manager and the
 * current-password field is shown. The change button checks that the two new-password fields
 * match. A background call then sends the change by token or by user id, stores the new password
 * in the session and shows a confirmation. Its button tells the host activity the change is done.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalix.EvsaLixTracker;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.model.SessionManager;
import com.evsalix.model.User;
import com.evsalix.rest.RestClientProxy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.springframework.http.ResponseEntity;

@EFragment(R.layout.fragment_change_password)
public class ChangePasswordFragment extends DSFragment {

    // Data
    protected String mToken;
    /**
     * Defaults to token mode; setToken and setSkipToken must be called before the views are bound,
     * since afterViews reads both only once.
     */
    protected Boolean mSkipToken = false;
    protected String mName;
    protected String mPicture;
    // Views
    @ViewById(R.id.profile_name) protected TextView mProfileName;
    @ViewById(R.id.profile_picture) protected ImageView mProfileImage;
    @ViewById(R.id.current_password) protected EditText mCurrentPassword;
    @ViewById(R.id.new_password) protected EditText mNewPassword;
    @ViewById(R.id.confirm_password) protected EditText mConfirmPassword;
    @Bean
    RestClientProxy restClientProxy;
    @Bean
    SessionManager sessionManager;
    /**
     * Set only in logged-in mode by afterViews; changePassword reads it for the email and id in
     * that mode.
     */
    protected User user;

    //
    // Activity callbacks
    //

    protected ChangePasswordFragmentCallbacks mCallbacks = null;

    @AfterViews void afterViews() {

        // Verify the token
        if (!mSkipToken) {
            verifyToken(mToken);
        }
        // Do not verify the token
        else {
            // Requires the session to hold a user in this mode, as getName is called on it
            // directly.
            user = sessionManager.getUser();
            mName = user.getName();
            mPicture = user.getPicture();
            // Refresh UI
            refreshInterface();
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        // Shiny stats
        EvsaLixTracker.getInstance().trackShinyStatPageview("Profilo", "Impostazioni", "Password");

    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setSkipToken(Boolean skipToken) { mSkipToken = skipToken; }

    @Background protected void verifyToken(String token) {

        // An invalid token does nothing here: no dialog, no refresh and no tokenNotValid callback,
        // so the screen stays without a name or picture.
        if (Utils.isValidString(token)) {
            showProgressDialog();
            try {
                // The response body is read as a map with name and picture keys. Any exception,
                // including a rejected token, goes to the shared error handler and then sends the
                // host back through tokenNotValid.
                ResponseEntity<HashMap> responseEntity = restClientProxy.getClient().forgotPasswordCheckToken(token);
                HashMap<String, String> userDetails = responseEntity.getBody();
                mName = userDetails.get("name");
                mPicture = userDetails.get("picture");
                // Refresh UI
                refreshInterface();
                dismissProgressDialog();
            } catch (Exception exception) {
                handleRestClientException(exception);
                dismissProgressDialog();
                // Send the activity back to the home when the token is not valid
                if (mCallbacks != null) {
                    mCallbacks.tokenNotValid();
                }
            }
        }

    }

    @UiThread protected void refreshInterface() {

        // A missing name shows as empty text, and a missing picture leaves the image view
        // untouched.
        mProfileName.setText(Utils.isValidString(mName) ? mName : "");
        // User picture
        if (Utils.isValidString(mPicture)) {
            Picasso
                    .with(getActivity())
                    .load(mPicture)
                    .placeholder(R.drawable.profile_placeholder)
                    .fit()
                    .centerCrop()
                    .noFade()
                    .into(mProfileImage);
        }
        // Make the current password field visible if the user is logged in
        if (mSkipToken) {
            mCurrentPassword.setVisibility(View.VISIBLE);
        }
        // The token path reaches this after opening a progress dialog, so the dialog is closed
        // once the data is on screen.
        dismissProgressDialog();

    }
    //
    // On Click events
    //

    @Click(R.id.change_password) void clickChangePassword() {

        // Only the new and confirm fields are checked: the new one must pass isValidString and
        // equal the confirm text exactly, so "abc1" and "abc1" pass while "abc1" and "abc 1" show
        // the mismatch alert. The current password is sent as typed, even when empty.
        if (Utils.isValidString(mNewPassword.getText().toString()) &&
                mNewPassword.getText().toString().equals(mConfirmPassword.getText().toString())) {
            changePassword(mNewPassword.getText().toString(), mConfirmPassword.getText().toString(), mCurrentPassword.getText().toString());
        } else {
            showAlert(null, getString(R.string.change_password_error_password_not_matching));
        }

    }

    @Background void changePassword(String newPassword, String confirmPassword, String currentPassword) {

        showProgressDialog();
        try {
            HashMap<String, String> bodyHash = new HashMap();
            bodyHash.put("password", newPassword);
            bodyHash.put("password_confirm", confirmPassword);
            // Reset password for a user that is logged in
            if (mSkipToken) {
                bodyHash.put("email", user.getEmail());
                bodyHash.put("confirm_password", confirmPassword);
                bodyHash.put("current_password", currentPassword);
                restClientProxy.getClient().changePasswordWithoutToken(user.getId(), bodyHash);
            }
            // Reset password for a user that is not logged in
            else {
                restClientProxy.getClient().changePassword(mToken, bodyHash);
            }
            // Update session manager
            User user = sessionManager.getUser();
            if (user != null) {
                user.setPassword(newPassword);
                sessionManager.setUser(user);
            }
            sessionManager.setPassword(newPassword);
            dismissProgressDialog();
            // The host is told the change is complete only when the alert button is pressed, not
            // when the request returns.
            showAlert(null,
                    getString(R.string.change_password_message_change_completed),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mCallbacks != null) {
                                mCallbacks.changePasswordCompleted();
                            }
                        }
                    }
            );
        } catch (Exception exception) {
            // On failure the session password stays unchanged, because the session updates above
            // run only after the request call returns without throwing.
            handleRestClientException(exception);
            dismissProgressDialog();
        }

    }

    //
    // Fragment life cycle
    //

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            mCallbacks = (ChangePasswordFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ChangePasswordFragmentCallbacks.");
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
        mCallbacks = null;
    }

    //
    // Interface between the activity and the fragment
    //

    public static interface ChangePasswordFragmentCallbacks {

        void tokenNotValid();
        void changePasswordCompleted();

    }

}
