/*
 * Shows the password reset fragment under a white action bar with the drawer disabled; when the
 * fragment reports completion, the main screen is started with CLEAR_TOP and NEW_TASK and this
 * screen finishes.
 */
package com.evsalix.activity;

import android.content.Intent;
import android.os.Bundle;

import com.evsalix.R;
import com.evsalix.fragment.ForgotPasswordFragment;
import com.evsalix.fragment.ForgotPasswordFragment_;

import org.androidannotations.annotations.EActivity;

@EActivity
public class ForgotPasswordActivity extends DSActivity implements ForgotPasswordFragment.ForgotPasswordFragmentCallbacks
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setSlidingMenuEnable(false);
        setActionBarTitle(getString(R.string.change_password_activity_title));
        setActionBarColor("#FFFFFF");
        setActionBarTitleColor("#333333");


        ForgotPasswordFragment_ fragment = new ForgotPasswordFragment_();
        setFragment(fragment);
    }

    @Override
    public void forgotPasswordFragmentCompleted()
    {
        Intent intent = new Intent(ForgotPasswordActivity.this, MainActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing here removes this screen, so back from the main screen does not return to the
        // reset form.
        finish();
    }
}
