/*
 * Shows the email sign-in fragment without the sliding menu and, once sign-in finishes, opens the
 * main activity with CLEAR_TOP and NEW_TASK. The uriInfo map received at launch is passed on
 * unchanged to the main activity. The second completion callback also adds the token it receives
 * as an extra.
 */
package com.evsalix.activity;

import android.content.Intent;
import android.os.Bundle;

import com.evsalix.R;
import com.evsalix.fragment.SignInFragment;
import com.evsalix.fragment.SignInFragment_;

import java.util.HashMap;

import org.androidannotations.annotations.EActivity;

@EActivity
public class SignInActivity extends DSActivity implements SignInFragment.SignInFragmentCallback {

    private HashMap<String, String> uriInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Unchecked cast, so the extra has to be a HashMap<String, String>; when it is absent the
        // field stays null and nothing is forwarded.
        this.uriInfo = (HashMap<String, String>) getIntent().getSerializableExtra("uriInfo");

        setSlidingMenuEnable(false);

        setActionBarTitle(getString(R.string.sign_in_title));

        setPageName("/login/email");

        setFragment(new SignInFragment_());
	}

    @Override
    public void signInCompleted() {
        Intent intent = new Intent(SignInActivity.this, MainActivity_.class);
        // CLEAR_TOP removes the activities above an existing main activity instead of stacking a
        // new one on top of the sign-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (uriInfo != null)
            intent.putExtra("uriInfo", this.uriInfo);
        startActivity(intent);
    }

    @Override
    public void signInMediasetCompleted(String mediasetToken) {
        Intent intent = new Intent(SignInActivity.this, MainActivity_.class);
        intent.putExtra("mediasetToken", mediasetToken);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (uriInfo != null)
            intent.putExtra("uriInfo", this.uriInfo);
        startActivity(intent);
    }

    @Override
    public void forgotPasswordClicked() {
        Intent i = new Intent(this, ForgotPasswordActivity_.class);
        startActivity(i);
    }
}
