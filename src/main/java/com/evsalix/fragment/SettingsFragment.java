/*
 * Settings screen that shows and edits the signed-in user's Facebook and Twitter links and
 * newsletter preference. afterViews fills the controls from the stored user. Click handlers either
 * pass navigation to the host activity through SettingsFragmentCallbacks or start a link or unlink
 * flow. Linking has two legs: first a provider login, which is either the Facebook session
 * callback or the Twitter request token finished by getTwitterOAuthAccessToken. Then
 * addIdentityToEvsalix posts the token and stores the returned uid on the cached User. Background
 * methods do the network work and hand results to UiThread methods that update check marks and
 * show alerts.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckedTextView;
import android.widget.ToggleButton;

import com.evsalix.Const;
import com.evsalix.EvsaLixTracker;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.model.SessionManager;
import com.evsalix.model.User;
import com.evsalix.rest.RestClientProxy;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.springframework.http.ResponseEntity;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

@EFragment(R.layout.fragment_settings)
public class SettingsFragment extends DSFragment {

	/**
	 * Implemented by the host activity. onAttach casts the activity to it and onDetach clears it,
	 * so calls into it are guarded against null.
	 */
	public interface SettingsFragmentCallbacks{
		public void showChangePasswordInterface();
		public void showEditProfileInterface();
		public void showTermsAndConditions();
		public void showTwitterInterface(String authUrl);
	}
	
	@Bean
	SessionManager sessionManager;
	
	@Bean
	RestClientProxy restClientProxy;
	
	@ViewById(R.id.facebook_connection) CheckedTextView fbConnection;
	@ViewById(R.id.twitter_connection) CheckedTextView twConnection;
	@ViewById(R.id.edit_profile_newsletter_toggle) ToggleButton newsLetterToggle;
	
	/**
	 * Static, so the request token set by createTwConnection is still there when
	 * getTwitterOAuthAccessToken runs, even on another fragment instance. That second call needs
	 * both static fields set by the first.
	 */
	private static RequestToken requestToken;
	private static Twitter twitter;
	
	/**
	 * Snapshot of the session user taken in afterViews. Click handlers compare its id with the
	 * current session user to label analytics events.
	 */
	private User user;
	
	/**
	 * Receives Facebook session state changes and forwards an opened session's token to the
	 * server.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	private SettingsFragmentCallbacks mCallbacks = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		EvsaLixTracker.getInstance().trackShinyStatPageview("Profilo", "Impostazioni", "Impostazioni");
	}	
	
	@AfterViews
	protected void afterViews(){
		user = sessionManager.getUser();
		setCheckedText(fbConnection,Utils.isValidString(user.fbUid));
		setCheckedText(twConnection,Utils.isValidString(user.twUid));
		// The cast unboxes the stored setting, so the newsletter entry must hold a Boolean. A
		// missing entry gives null, and unboxing it throws.
		setCheckedNewsletter(newsLetterToggle, (Boolean) user.settings.get("newsletter"));
	}
	
	@Click(R.id.edit_profile_layout)
	void clickOnEditProfile(){
		// The label is "you" when the snapshot user matches the session user, and otherwise that
		// user's id.
		EvsaLixTracker.getInstance().trackEvent(this.getActivity(), user.getId().equalsIgnoreCase(sessionManager.getUser().getId()) ? "you" : user.getId(), "edit-profile-click", "settings", null);
		if(mCallbacks != null){
			mCallbacks.showEditProfileInterface();
		}
	}
	
	@Click(R.id.edit_profile_change_password_layout)
	void clickOnEditProfileChangePassword(){
		EvsaLixTracker.getInstance().trackEvent(this.getActivity(), user.getId().equalsIgnoreCase(sessionManager.getUser().getId()) ? "you" : user.getId(), "edit-profile-change-password-click", "settings", null);
		if(mCallbacks != null){
			mCallbacks.showChangePasswordInterface();
		}
	}
	
	@Click(R.id.edit_profile_newsletter_toggle)
	void clickOnNewsLetterToggle(){
		EvsaLixTracker.getInstance().trackEvent(this.getActivity(), user.getId().equalsIgnoreCase(sessionManager.getUser().getId()) ? "you" : user.getId(), "edit-profile-newsletter-click", "settings", null);
		EvsaLixTracker.getInstance().trackShinyStatEvent("Profilo", "newletter");		
		// The toggle has already flipped when this runs, so its state is the new value. The
		// session user is read again here instead of using the snapshot field.
		User user = sessionManager.getUser();
		LinkedTreeMap settings = user.getSettings();
		settings.put("newsletter", newsLetterToggle.isChecked());
		user.setSettings(settings);
		sessionManager.setUser(user);
		// The local session copy is saved first. updateSettings reports a failed request through
		// handleRestClientException without reverting it.
		updateSettings(settings);
	}
	
	@Click(R.id.edit_profile_newsletter_view)
	void clickOnNewsletterView(){
		// Flips the toggle first so the shared handler reads the new state, as it would after a
		// direct tap on the toggle.
		newsLetterToggle.toggle();
		clickOnNewsLetterToggle();
	}
	
	@Click(R.id.edit_profile_termsandconditions_layout)
	void clickOnTermsAndConditions(){
		EvsaLixTracker.getInstance().trackEvent(this.getActivity(), user.getId().equalsIgnoreCase(sessionManager.getUser().getId()) ? "you" : user.getId(), "edit-profile-termsandconditions-click", "settings", null);
		if(mCallbacks != null){
			mCallbacks.showTermsAndConditions();
		}
	}
	
	@Click(R.id.facebook_connection)
	void clickOnFbConnection(){ 
		EvsaLixTracker.getInstance().trackShinyStatPageview("Profilo", "Impostazioni", "fb");
		// Checked means linked. Unlinking is refused when Facebook is the login strategy and
		// otherwise needs a yes/no confirmation. An unchecked item starts linking.
		if(fbConnection.isChecked()){
			if("facebook".equals(sessionManager.getStrategy())){
				showAlert(null, getString(R.string.settings_social_account_error_removing_main_account));
			}else{
				DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			dialog.dismiss();
		    			showProgressDialog();
		    			removeSocialConnection("facebook");
		    		}
		    	};
		    	DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			dialog.dismiss();
		    		}
		    	};
		    	showAlert(null, getString(R.string.settings_social_account_message_removing_facebook), getString(R.string.alert_yes_button), posListener, getString(R.string.alert_no_button), negListener);
			}
		}else{
			showProgressDialog();
			createFbConnection();
		}
	}
	
	@Click(R.id.twitter_connection)
	void clickOnTwConnection(){
		EvsaLixTracker.getInstance().trackShinyStatPageview("Profilo", "Impostazioni", "tw");
		if(twConnection.isChecked()){
			if("twitter".equals(sessionManager.getStrategy())){
				showAlert(null, getString(R.string.settings_social_account_error_removing_main_account));
			}else{
				DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			dialog.dismiss();
		    			showProgressDialog();
		    			removeSocialConnection("twitter");
		    		}
		    	};
		    	DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			dialog.dismiss();
		    		}
		    	};
		    	showAlert(null, getString(R.string.settings_social_account_message_removing_twitter), getString(R.string.alert_yes_button), posListener, getString(R.string.alert_no_button), negListener);			
			}
		}else{
			showProgressDialog();
			createTwConnection();
		}
	}
	
	@UiThread
	void createFbConnection(){
		Session session = Session.getActiveSession();
		
		if( session == null ){
			session = new Session(getActivity());
			Session.setActiveSession(session);
			// A new session may load a cached token. If so, it is opened for read right away with
			// the status callback.
			if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED)){
				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
			}
		}
		// A session that is neither opened nor closed is opened in place. Otherwise
		// openActiveSession builds a fresh one that may show the login UI, and it reports to the
		// same callback.
		if(!session.isOpened() && !session.isClosed()){
			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
		}else{
			Session.openActiveSession(getActivity(), true, statusCallback);
		}
	}
	
    @Background
    void updateSettings(LinkedTreeMap settings) {
    	showProgressDialog();
		try{
			HashMap<String, String> bodyHash = new HashMap<String, String>();
			// The settings map is serialised to one JSON string and sent as a single value under
			// the settings key.
			bodyHash.put("settings", new Gson().toJson(settings));
			restClientProxy.getClient().updateSettings(bodyHash);
			dismissProgressDialog();
		}catch(Exception e){
			handleRestClientException(e);
			dismissProgressDialog();
		}
    }
	
	@Background
	void createTwConnection(){
		
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(Const.TW_CONSUMER_KEY);
		builder.setOAuthConsumerSecret(Const.TW_CONSUMER_SECRET);
		Configuration configuration = builder.build();
		
		TwitterFactory factory = new TwitterFactory(configuration);
		twitter = factory.getInstance();
		
		try {
			// The callback URL is where the browser flow returns. The host shows the
			// authentication URL and later passes the verifier to getTwitterOAuthAccessToken.
			requestToken = twitter.getOAuthRequestToken("evsalix://t4joauthProfile");
			if(mCallbacks!=null){
				mCallbacks.showTwitterInterface(requestToken.getAuthenticationURL());
			}
		} catch (Exception e) {
			e.printStackTrace();
			connectionFailed();
		}
	}
	
	@Background
	void removeSocialConnection(String provider){
		HashMap<String, String> headers = new HashMap<String, String>();
		// The provider header tells the server which identity to remove. It is set on the shared
		// proxy before the call.
		headers.put("X-EVSALIX-PROVIDER", provider);
		
		restClientProxy.setCustomHeaders(headers);
			
		
		try{
			restClientProxy.getClient().removeIdentity();
			// The local uid is cleared only after removeIdentity returns without throwing. A
			// failure leaves the cached user unchanged.
			User user = sessionManager.getUser();
			if("facebook".equals(provider)){
				user.setFbUid("");
			}else if("twitter".equals(provider)){
				user.setTwUid("");
			}
			sessionManager.setUser(user);
			socialRemovedSucceded(provider);
		}catch(Exception e){
			dismissProgressDialog();
			handleRestClientException(e);
		}
	}
	
	@UiThread
	void connectionSucceded(String provider){
		dismissProgressDialog();
		if("facebook".equals(provider)){
			setCheckedText(fbConnection, true);
		}else if("twitter".equals(provider)){
			setCheckedText(twConnection, true);
		}
		if(isAdded()){
			showAlert(null, getString(R.string.settings_social_account_message_profile_added));
		}
	}
	
	@UiThread
	void connectionFailed(){
		dismissProgressDialog();
		if(isAdded()){
			showAlert(null, getString(R.string.settings_social_account_error_profile_not_added));
		}
	}
	
	@UiThread
	void socialRemovedSucceded(String provider){
		dismissProgressDialog();
		if("facebook".equals(provider)){
			setCheckedText(fbConnection, false);
		}else if("twitter".equals(provider)){
			setCheckedText(twConnection, false);
		}
		if(isAdded()){
			showAlert(null, getString(R.string.settings_social_account_message_profile_removed));
		}
	}
	
	@UiThread
	void setCheckedText(CheckedTextView ctv, boolean checked){
		// The check mark drawable is swapped to match the checked state, so the icon and the state
		// stay in step.
		ctv.setChecked(checked);
		if(checked){
			ctv.setCheckMarkDrawable(R.drawable.check_on);
		}else{
			ctv.setCheckMarkDrawable(R.drawable.check_off);
		}
	}
	
	@UiThread
	void setCheckedNewsletter(ToggleButton tgl, boolean checked){
		tgl.setChecked(checked);
	}
	
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Only an opened session triggers the server call, and an exception reports failure.
            // Other states, such as opening, are ignored.
            if(session != null && session.isOpened()){
            	addIdentityToEvsalix("facebook", session.getAccessToken(), null);
            }else if(exception != null){
            	connectionFailed();
            }			
		}
    }
	
	@Background
	public void getTwitterOAuthAccessToken(String twVerifier) {
		try {
			 // Exchanges the stored request token and the verifier for an access token and secret,
			 // which are then sent to the server.
			 AccessToken accToken = twitter.getOAuthAccessToken(requestToken, twVerifier);
			 addIdentityToEvsalix("twitter", accToken.getToken(), accToken.getTokenSecret());
		} catch (Exception e) {
			 System.out.println(e);
			 connectionFailed();
		}
		finally{
			// Runs on both the success and the failure path, after the identity request has been
			// dispatched.
			dismissProgressDialog();
		}
	}
	
	@Background
	void addIdentityToEvsalix(String provider,String accessToken,String tokenSecret){
		
		try{
			User user = sessionManager.getUser();
			HashMap<String, String> bodyHash = new HashMap<String, String>();
			bodyHash.put("provider", provider);
			bodyHash.put("token", accessToken);
			// The token secret is sent only when it is valid, so Facebook requests, which pass
			// null, leave out the key.
			if(Utils.isValidString(tokenSecret)){
				bodyHash.put("tokenSecret", tokenSecret);
			}
			ResponseEntity<HashMap> resp = restClientProxy.getClient().addIdentity(bodyHash);
		
			if("facebook".equals(provider)){
				// The uid comes from the response body map. Storing it on the cached user lets
				// afterViews show the link next time.
				user.setFbUid((String) resp.getBody().get("uid"));
			}else if("twitter".equals(provider)){
				user.setTwUid((String) resp.getBody().get("uid"));
			}
			sessionManager.setUser(user);
			
			connectionSucceded(provider);
			
		}catch(Exception e){
			// The failure alert is queued before the exception handler runs.
			connectionFailed();
			handleRestClientException(e);
        }
		
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
        	// Fails at attach time when the host does not implement the callbacks, with a clearer
        	// message.
        	mCallbacks = (SettingsFragmentCallbacks) activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException("Activity must implement SettingsFragmentCallbacks.");
        }
    }
	
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}
	
}
