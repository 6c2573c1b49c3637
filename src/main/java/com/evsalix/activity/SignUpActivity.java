/*
 * Shows the sign-up fragment, either in full or in complete-data mode as chosen by a launch extra,
 * and opens the main activity when sign-up finishes. Leaving with back logs the session out first.
 * The uriInfo from the launch intent is forwarded to the main activity in the same way as in
 * sign-in.
 */
package com.evsalix.activity;

import android.content.Intent;
import android.os.Bundle;

import com.evsalix.R;
import com.evsalix.fragment.SignUpFragment;
import com.evsalix.fragment.SignUpFragment_;
import com.evsalix.model.SessionManager;

import java.util.HashMap;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity
public class SignUpActivity extends DSActivity implements SignUpFragment.SignUpFragmentCallback {

    @Bean
    SessionManager sessionManager;

    private HashMap<String, String> uriInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        this.uriInfo = (HashMap<String, String>) getIntent().getSerializableExtra("uriInfo");

        setSlidingMenuEnable(false);

        boolean completeData = false;

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Missing extras and a missing key both mean false; the same flag picks the title and
            // is handed to the fragment.
            completeData = b.getBoolean("completeData", false);
        }
        setActionBarTitle(getString((completeData) ? R.string.sign_up_title_complete : R.string.sign_up_title));

        SignUpFragment_ signUpFragment = new SignUpFragment_();
        signUpFragment.setCompleteData(completeData);
        setFragment(signUpFragment);
	}

    @Override
    public void onBackPressed() {
        // Logout runs before the activity closes, so backing out of sign-up does not keep the
        // session that was open.
        sessionManager.logout();
        super.onBackPressed();
    }

    @Override
    public void signUpCompleted() {
        Intent intent = new Intent(SignUpActivity.this, MainActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (uriInfo != null)
            intent.putExtra("uriInfo", this.uriInfo);
        // Unlike the sign-in launches, this one adds presentApp true and starts the main activity
        // with startActivityForResult and request code 0.
        intent.putExtra("presentApp", true);
        startActivityForResult(intent, 0);
    }
}
