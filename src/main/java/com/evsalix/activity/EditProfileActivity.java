/*
 * Reuses the sign-up fragment as a profile editor: it shows the fragment under the completion
 * title with the stripe hidden, and the fragment's completion callback ends the screen.
 */
package com.evsalix.activity;

import android.os.Bundle;

import com.evsalix.R;
import com.evsalix.fragment.SignUpFragment;
import com.evsalix.fragment.SignUpFragment_;

import org.androidannotations.annotations.EActivity;

/**
 * Edits the signed-in user with the sign-up form in complete-data mode: the form is prefilled from
 * the stored user and saved with /you/update. The screen closes once the user is saved.
 */
@EActivity
public class EditProfileActivity extends DSActivity implements SignUpFragment.SignUpFragmentCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(getString(R.string.sign_up_title_complete));
        // The stripe only offers to open this screen.
        setHideRedStripe(true);

        SignUpFragment_ signUpFragment = new SignUpFragment_();
        // The flag goes on the new fragment instance before setFragment hands it over.
        signUpFragment.setCompleteData(true);
        setFragment(signUpFragment);
    }

    @Override
    public void signUpCompleted() {
        // Ends the screen with no result set, so the screen that opened it simply resumes.
        finish();
    }
}
