/*
 * Hosts the change-password form in two modes chosen by the skipToken extra. With skipToken the
 * fragment runs without a token, and completion simply finishes this screen. Without it the drawer
 * is locked and the token comes from the uriInfo map. Completion, an invalid token or a missing
 * map then return to MainActivity.
 */
package com.evsalix.activity;

import android.content.Intent;
import android.os.Bundle;

import com.evsalix.R;
import com.evsalix.fragment.ChangePasswordFragment;
import com.evsalix.fragment.ChangePasswordFragment_;

import java.util.HashMap;

import org.androidannotations.annotations.EActivity;

/**
 * This is the activity that shows the panel with the password fields
 */
@EActivity
public class ChangePasswordActivity extends DSActivity implements ChangePasswordFragment.ChangePasswordFragmentCallbacks {

	private ChangePasswordFragment_ fragment;
	private Boolean skipToken = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The launching intent must carry extras. A missing skipToken key reads as false.
        skipToken = getIntent().getExtras().getBoolean("skipToken");
        
        if (!skipToken)
        	setSlidingMenuEnable(false);
        
        setActionBarTitle(getString(R.string.change_password_activity_title));

        if (skipToken)
        {
        	fragment = new ChangePasswordFragment_();
        	fragment.setSkipToken(skipToken);
        	setFragment(fragment);
        } else {
	    	// The map is read with an unchecked cast. Its "token" entry may be null if the key is
	    	// absent.
	    	HashMap<String, String> uriInfo = (HashMap<String, String>) getIntent().getSerializableExtra("uriInfo");
	    	if (uriInfo != null) {
	    		fragment = new ChangePasswordFragment_();
	    		fragment.setToken(uriInfo.get("token"));
	        	setFragment(fragment);
	    	}
	    	else
	        {
	        	presentMainActivity();
	        }
        }        
	}
	
	protected void presentMainActivity() {

		Intent intent = new Intent(this, MainActivity_.class);
		// CLEAR_TOP with NEW_TASK brings MainActivity forward and removes activities above it.
		// finish then drops this screen from the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}


	//implementazione dei metodi dell'interfaccia callbacks di change password
	
	@Override
	public void changePasswordCompleted() {
		
		// In skipToken mode the user returns to the previous screen. Otherwise the whole flow is
		// replaced by MainActivity.
		if (skipToken)
			finish();
		else
			presentMainActivity();	
	}
	
	@Override
	public void tokenNotValid() {
		presentMainActivity();
		
	}
}
