/*
 * Email sign-in screen: the button reads both fields and runs authenticate off the UI thread,
 * which picks one of two back ends by Utils.is16mmApp. The Mediaset path logs in, trades the
 * returned os token for a service token and hands that to the host. The other path signs in to the
 * app's own REST API, stores the credentials and user in SessionManager, and calls presentApp.
 * Results reach the host activity through SignInFragmentCallback, held from onAttach to onDetach.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.evsalix.EvsaLixTracker;
import com.evsalix.MediasetRestClient;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.model.MediasetResponse;
import com.evsalix.model.SessionManager;
import com.evsalix.model.User;
import com.evsalix.rest.RestClientProxy;

import java.util.HashMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

@EFragment(R.layout.fragment_sign_in)
public class SignInFragment extends DSFragment {

	public interface SignInFragmentCallback{
		public void signInCompleted();
		public void signInMediasetCompleted(String token);
		public void forgotPasswordClicked();
	}
	
	@RestService
	MediasetRestClient mediasetRestClient;
	
	@Bean
	SessionManager sessionManager;
	
	@Bean
	RestClientProxy restClientProxy;
	
	@ViewById(R.id.signin_email) EditText usernameText;
	@ViewById(R.id.signin_password) EditText passwordText;
	@ViewById(R.id.sign_in_button) Button signInButton;
	@ViewById(R.id.forgot_password_button) Button forgotPasswordButton;
	
	SignInFragmentCallback mCallbacks;
	
	@Override
	public void onResume() {
		super.onResume();
		EvsaLixTracker.getInstance().trackShinyStatPageview("login", "login", "emailLogin");
	}
	
	@Click(R.id.sign_in_button)
	void clickOnSignIn(){
		showProgressDialog();
		// The progress dialog shown above is dismissed later by the outcome paths of authenticate.
		authenticate(usernameText.getText().toString(),passwordText.getText().toString());
		EvsaLixTracker.getInstance().trackEvent(this.getActivity(),"login", "login", "login-with-email", null);
		EvsaLixTracker.getInstance().trackShinyStatEvent("EmailLogin", "ok");		
	}
	
	@Click(R.id.forgot_password_button)
	void clickOnForgotPassword(){
		// Navigation to password recovery is left entirely to the host activity.
		mCallbacks.forgotPasswordClicked();
	}
	
	@Background
	void authenticate(String username,String password){
		
		if(Utils.is16mmApp()){
			try{
				MediasetResponse loginResult = mediasetRestClient.loginEmail(username, password);
				int errorCode = loginResult.getErrorCode();
				
				// Code 0 is success, and code 3 is shown as a failed login. Any other code goes to
				// handleMediasetError.
				if(errorCode == 0){
					String osToken = loginResult.getOsToken();
					if(Utils.isValidString(osToken)){
						MediasetResponse result = mediasetRestClient.getMediasetToken(osToken);
						// Needs both a zero error code and a valid token. On failure, the second
						// call's code is the one reported.
						if(0 == result.getErrorCode() && Utils.isValidString(result.getToken())){
							// Only the password is stored on this path. The service token goes to
							// the host instead of into the session.
							sessionManager.setPassword(password);
							dismissProgressDialog();
							if(mCallbacks != null){
								mCallbacks.signInMediasetCompleted(result.getToken());
							}
						}else{
							handleMediasetError(result.getErrorCode());
						}	
					}else{
						// A success code without an os token is passed on as is, so
						// handleMediasetError receives 0 here.
						handleMediasetError(errorCode);
					}
				}else if(errorCode == 3){
					dismissProgressDialog();
					showAlert("",getString(R.string.sign_in_login_failed_message));
				}else {
					handleMediasetError(errorCode);
				}
			}catch(Exception e){
				dismissProgressDialog();
				if(isAdded()){
					showAlert("",getString(R.string.sign_in_login_server_not_available_error_message));
				}
				e.printStackTrace();
			}
		} else{
			HashMap<String, String> bodyHash = new HashMap<String, String>();
			bodyHash.put("email", username);
			bodyHash.put("password", password);
			try{
				// Session state is written only after signIn returns a user, with the logged-in
				// flag set last.
				User user = restClientProxy.getClient().signIn(bodyHash);
				sessionManager.setUserName(username);
				sessionManager.setPassword(password);
				sessionManager.setUser(user);
				sessionManager.setIsLoggedIn(true);
				presentApp();
			}catch(Exception e){
				// loginFailed dismisses the dialog and logs the error event, then the exception is
				// handled.
				loginFailed();
				handleRestClientException(e);
			}
		}
	}
	
	@UiThread
	void loginFailed(){
		dismissProgressDialog();
		EvsaLixTracker.getInstance().trackEvent(this.getActivity(), "login", "login-error", "login-with-email", null);
	}
	
	@UiThread
	void presentApp(){
		dismissProgressDialog();
		EvsaLixTracker.getInstance().trackEvent(this.getActivity(),"login", "login-success", "login-with-email", null);
		if(mCallbacks != null){
			mCallbacks.signInCompleted();
		}
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
        	// Fails at attach time when the host does not implement the callback, with a clearer
        	// message.
        	mCallbacks = (SignInFragmentCallback) activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException("Activity must implement SignInFragmentCallback.");
        }
    }
	
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}
	
}
