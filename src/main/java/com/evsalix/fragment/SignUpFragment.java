/*
 * Runs a sign-up form that either registers a new account or, when setCompleteData(true) is called
 * before the view is created, pre-fills and updates the user already held by the session manager.
 * The birth date lives in mDay/mMonth/mYear with a zero-based month; it is shown as day/month/year
 * but sent as month/day/year. A confirm click validates the form on the UI thread, then signUp
 * runs in the background and hands off to presentApp or signupFailed on the UI thread, and both of
 * these close the progress dialog opened on confirm. The host activity must implement
 * SignUpFragmentCallback.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.evsalix.Const;
import com.evsalix.R;
import com.evsalix.activity.WebViewActivity_;
import com.evsalix.model.SessionManager;
import com.evsalix.model.User;
import com.evsalix.rest.RestClientProxy;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_sign_up)
public class SignUpFragment extends DSFragment {

    @ViewById(R.id.signup_name_field)
    EditText nameField;
    @ViewById(R.id.signup_email_field)
    EditText emailField;
    @ViewById(R.id.signup_password_field)
    EditText passwordField;
    @ViewById(R.id.signup_birthdate_field)
    TextView birthDateField;
    @ViewById(R.id.terms_text)
    TextView termsText;
    @Bean
    SessionManager sessionManager;
    @Bean
    RestClientProxy restClientProxy;

    /**
     * Set in onAttach and cleared in onDetach, so a sign-up that finishes after detach only
     * dismisses the progress dialog.
     */
    private SignUpFragmentCallback mCallbacks;

    /**
     * mMonth is zero-based like Calendar. The fields default to 0, so a date that was never set
     * has mDay and mYear at 0, which clickOnBirthDate and signUpConfirm both treat as unset.
     */
    int mDay;
    int mMonth;
    int mYear;

    private User user;

    /**
     * Must be set before onActivityCreated for the form to be pre-filled; signUp also reads it to
     * choose updateUser over signUp.
     */
    private boolean completeData = false;

    public interface SignUpFragmentCallback {
        public void signUpCompleted();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (completeData) {
            user = sessionManager.getUser();
            if (user != null) {
                nameField.setText(user.getName());
                emailField.setText(user.getEmail());
                if (user.getBirthday() != null && !user.getBirthday().isEmpty()) {
                    // Stored as month/day/year, shown as day/month/year
                    String[] bday = user.getBirthday().split("/");
                    // For example, "3/14/1990" splits into ["3","14","1990"]; the field shows
                    // 14/3/1990, and the fields become mMonth 2, mDay 14, mYear 1990. This relies
                    // on exactly three numeric parts.
                    birthDateField.setText(String.format("%s/%s/%s", bday[1], bday[0], bday[2]));
                    mYear = Integer.parseInt(bday[2]);
                    mMonth = Integer.parseInt(bday[0]) - 1;
                    mDay = Integer.parseInt(bday[1]);
                }
            }
        }

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Fires on every focus loss, even with an empty field, and shows the typed address
                // back to the user to check.
                if (!hasFocus) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage(String.format(getString(R.string.sign_up_message_email_check),
                            emailField.getText().toString()))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.common_word_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });
    }

    @Click(R.id.signup_birthdate_field)
    void clickOnBirthDate() {

        final Calendar mcurrentDate = Calendar.getInstance();
        // If any part is unset, today's date is used and written into the field at once.
        // Confirming without touching the picker therefore submits today's date.
        if (mDay == 0 || mMonth == -1 || mYear == 0) {
            mYear = mcurrentDate.get(Calendar.YEAR);
            mMonth = mcurrentDate.get(Calendar.MONTH);
            mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
            birthDateField.setText(String.format("%d/%d/%d", mDay, mMonth + 1, mYear));
        }

        final DatePickerDialog mDatePicker;
        // The dialog takes and returns a zero-based month, so mMonth passes straight through; only
        // the displayed text adds 1.
        mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                birthDateField.setText(String.format("%d/%d/%d", selectedday, selectedmonth + 1, selectedyear));

                mDay = selectedday;
                mMonth = selectedmonth;
                mYear = selectedyear;
            }
        }, mYear, mMonth, mDay);

        mDatePicker.setTitle(getString(R.string.sign_up_prompt_birthdate));
        mDatePicker.show();
    }

    @Click(R.id.signup_confirm_button)
    void signUpConfirm() {

        final String name = nameField.getText().toString();
        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();
        String birthDate = "";
        // For example, mMonth 2, mDay 14, mYear 1990 gives "3/14/1990". This is the same
        // month/day/year order that onActivityCreated parses back.
        if (mMonth >= 0 && mDay > 0 && mYear > 0) {
            birthDate = String.format("%d/%d/%d", mMonth + 1, mDay, mYear);
        }

        // The branches below repeat these checks in the same order, so only the first failure is
        // reported. Password and age failures show their own alert and leave field empty, which
        // skips the missing-field alert.
        if (name.isEmpty() || email.isEmpty() || password.isEmpty() || !isPasswordValid(password) || birthDate.isEmpty() || !User.validateAge(mYear, mMonth + 1, mDay)) {
            String field = "";
            if (name.isEmpty()) {
                field = getString(R.string.sign_up_prompt_username);
            } else if (email.isEmpty()) {
                field = getString(R.string.sign_up_prompt_email);
            } else if (password.isEmpty()) {
                field = getString(R.string.sign_up_prompt_password);
            } else if (!isPasswordValid(password)) {
                showAlert(null, getString(R.string.sign_up_error_password_not_valid));
            } else if (birthDate.isEmpty()) {
                field = getString(R.string.sign_up_prompt_birthdate);
            } else if (!User.validateAge(mYear, mMonth + 1, mDay)) {
                // The literal 13 is inserted into the age error message.
                showAlert(null, String.format(getString(R.string.sign_up_error_age_not_valid),
                        13));
            }
            if (!field.isEmpty()) {
                String message = String.format(getString(R.string.sign_up_error_missing_field), field);
                showAlert(null, message);
            }
        } else {
            showProgressDialog();
            // Re-reads the text fields instead of using the validated locals; on the UI thread
            // they hold the same values.
            signUp(nameField.getText().toString(), emailField.getText().toString(), passwordField.getText().toString(),
                    birthDate);
        }
    }

    boolean isPasswordValid(String s) {
        // A length of at least 8 is the only real rule, because null and empty input are already
        // rejected by the length check.
        return s != null && !s.isEmpty() && s.length() >= 8;
    }

    @Click(R.id.terms_text)
    void onClickTerms() {
        Intent intent = new Intent(getActivity(), WebViewActivity_.class);
        intent.putExtra("actionBarColor", "#FFFFFF");
        intent.putExtra("actionBarTitleColor", "#333333");
        intent.putExtra("actionBarTitle", getString(R.string.terms_activity_title));
        intent.putExtra("slidingMenuEnabled", false);
        // TERMS_LINK is formatted with the device's language code, such as "en"; fallbackUrl
        // always uses "en".
        intent.putExtra("webUrl", String.format(Const.TERMS_LINK, Locale.getDefault().getLanguage()));
        intent.putExtra("fallbackUrl", String.format(Const.TERMS_LINK, "en"));
        startActivity(intent);
    }

    @Background
    void signUp(String name, String email, String password, String birthday) {

        try {
            // The same terms version is sent on both the update path and the new-account path.
            String termsVersion = "1.0";

            User user;
            // Edits the session's User object before the server call, then replaces it with the
            // User the server returns.
            if (completeData) {
                user = sessionManager.getUser();
                user.setName(name);
                user.setEmail(email);
                user.setPassword(password);
                user.setBirthday(birthday);
                user.setTerms(termsVersion);
                user.setTermsAccepted(true);
                user = restClientProxy.getClient().updateUser(user);
            } else {
                HashMap<String, Object> bodyHash = new HashMap<String, Object>();
                bodyHash.put("name", name);
                bodyHash.put("email", email);
                bodyHash.put("password", password);
                bodyHash.put("birthday", birthday);
                bodyHash.put("terms_accepted", true);
                bodyHash.put("terms", termsVersion);

                user = restClientProxy.getClient().signUp(bodyHash);
            }

            // The email is stored as the user name together with the password. The session is
            // fully updated before presentApp tells the activity that sign-up is done.
            sessionManager.setUserName(email);
            sessionManager.setPassword(password);
            sessionManager.setUser(user);
            sessionManager.setIsLoggedIn(true);
            presentApp();
        } catch (Exception e) {
            signupFailed(e);
        }
    }

    @UiThread
    void signupFailed(Exception e) {
        // Closes the dialog opened in signUpConfirm before reporting the error.
        dismissProgressDialog();
        handleRestClientException(e);
    }

    @UiThread
    void presentApp() {
        dismissProgressDialog();
        if (mCallbacks != null) {
            mCallbacks.signUpCompleted();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with a clearer message, so a host that does not implement the interface
            // fails as soon as the fragment is attached.
            mCallbacks = (SignUpFragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement SignUpFragmentCallback.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Only takes effect if called before onActivityCreated runs; signUp reads it again when the
     * request is sent.
     */
    public void setCompleteData(boolean completeData) {
        this.completeData = completeData;
    }
}
