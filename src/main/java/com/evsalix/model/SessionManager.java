/*
 * Keeps the signed-in user's session. The login flag, user JSON, auth strategy and credentials are
 * stored in one private SharedPreferences file, while the Facebook and Twitter tokens and a
 * short-lived mediasetToken are held only in memory. set_context must run first, because every
 * persisted getter and setter reads the pref it opens. The Facebook helpers build open and
 * permission requests and turn a read login into a publish-permission request through a callback
 * that removes itself. addIdentityToEvsalix posts a provider token on a background thread and
 * saves the returned uid on the stored user, and getMediasetToken logs in with the stored strategy
 * and caches the result.
 */
package com.evsalix.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.evsalix.MediasetRestClient;
import com.evsalix.Utils;
import com.evsalix.rest.RestClientProxy;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.ResponseEntity;

@EBean(scope = EBean.Scope.Singleton)
public class SessionManager {
	
	@Bean
    RestClientProxy restClientProxy;
	
	@RestService
	MediasetRestClient mediasetRestClient;
	
	// Shared Preferences
    SharedPreferences pref;
	  
    /**
     * Stays null until set_context is called, and nothing else assigns it.
     */
    Context _context;
     
    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;
  
    // Sharedpref file name
    private static final String PREF_NAME = "EvsalixAppSession";
          
    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";
      
    private static final String FILES_MIGRATION_FLAG = "files_migrated";
    
    /**
     * Paired with PROPERTY_APP_VERSION, so a stored id is tied to the app version that saved it.
     */
    public static final String PROPERTY_GCM_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";   
    
    /**
     * Clears every credential. The social setters only null fields in memory, while the persisted
     * setters pass null, which SharedPreferences.Editor.putString treats as removing the key, so
     * those getters fall back to "".
     */
    public void logout(){
    	mediasetToken = null;
    	setStrategy(null);
    	setUser(null);
    	setUserName(null);
    	setPassword(null);
    	setToken(null);
    	setTokenSecret(null);
    	setTwToken(null);
    	setFacebookToken(null);
    	setFacebookAppId(null);
    	setTwitterToken(null);
    	setTwitterTokenSecret(null);
    	setTwitterApiKey(null);
    	
    	setIsLoggedIn(false);

    	// An empty id makes getGCMRegistrationId return "" for any version, so the id must be
    	// registered again after the next login.
    	setGCMRegistrationId("", 0);

        // Closes the Facebook session and deletes its cached token, so the CREATED_TOKEN_LOADED
        // branch in createFbPublishConnection cannot pick up the old login.
        Session s = Session.getActiveSession();
        if (s!=null)
        	s.closeAndClearTokenInformation();
    }
    
    /**
     * Compares as text: getId() goes through String.valueOf, so a numeric id 42 matches "42". It
     * returns false when no user is stored or userId is null.
     */
    public boolean isMe (String userId)
    {
    	if(getUser() != null) {
    		return String.valueOf(getUser().getId()).equals(userId);
    	}
    	return false;
    }
    
    /**
     * Reads only the persisted flag and does not check that a user or token is actually stored.
     */
    public boolean isLoggedIn ()
    {
    	return pref.getBoolean(IS_LOGIN, false);
    }
    
    public void setIsLoggedIn(boolean loggedin) {
    	SharedPreferences.Editor e = pref.edit();
    	e.putBoolean(IS_LOGIN, loggedin);
    	e.commit();
    }
    
    public boolean getFilesMigrated() {
    	return pref.getBoolean(FILES_MIGRATION_FLAG, false);
    }
    
    public void setFilesMigrated(boolean filesMigrated) {
    	SharedPreferences.Editor e = pref.edit();
    	e.putBoolean(FILES_MIGRATION_FLAG, filesMigrated);
    	e.commit();
    }
    
    /**
     * Held only in memory, so it goes back to false whenever the process restarts, unlike the
     * flags stored in preferences.
     */
    private boolean greenVideoFix = false; 
    
    public boolean getGreenVideoFix(){
    	return greenVideoFix;
    }
    
    public void setGreenVideoFix(boolean greenVideoFix){
    	this.greenVideoFix = greenVideoFix;
    }
    
    /**
     * Parses the JSON written by setUser on every call, so each call returns a new User. Changes
     * to that object persist only after it is passed back to setUser.
     */
    public User getUser ()
    {
    	String userJson = pref.getString("AUTH_USER", "");
    	User user = null;
    	
    	// A missing key gives the "" default and therefore null. After setUser(null) the stored
    	// text is "null", which Gson also parses to null.
    	if(!"".equals(userJson)) {
    		Gson gson = new Gson();
    		user = gson.fromJson(userJson, User.class);
    	}
    	
    	return user;
    	
    }
    
    private boolean skipRecordHintFix = false; 
    
    public boolean getSkipRecordHintFix(){
    	return skipRecordHintFix;
    }
    
    public void setSkipRecordHintFix(boolean skipRecordHintFix){
    	this.skipRecordHintFix = skipRecordHintFix;
    }
    
    public void setUser (User usr)
    {
    	Gson gson = new Gson();
    	SharedPreferences.Editor e = pref.edit();
    	e.putString("AUTH_USER", gson.toJson(usr));
    	e.commit();
    	
    }
    
    /**
     * Returns "" when no strategy was stored or logout removed it. getAuthStrategyHeader and
     * getMediasetToken compare this value, ignoring case, with "native", "facebook" and "twitter".
     */
    public String getStrategy ()
    {
    	return pref.getString("AUTH_STRATEGY", "");
    }
    
    public void setStrategy (String strategy)
    {
    	SharedPreferences.Editor e = pref.edit();
    	e.putString("AUTH_STRATEGY", strategy);
    	e.commit();
    }
    
    
    public String getToken ()
    {
    	return pref.getString("AUTH_TOKEN", "");
    }
    
    public void setToken (String token)
    {
    	SharedPreferences.Editor e = pref.edit();
    	e.putString("AUTH_TOKEN", token);
    	e.commit();
    }
    
    public String getTwToken() {
    	return pref.getString("AUTH_TW_TOKEN", "");
    }
    
    public void setTwToken(String twToken)
    {
    	SharedPreferences.Editor e = pref.edit();
    	e.putString("AUTH_TW_TOKEN", twToken);
    	e.commit();
    }
    
    public String getTokenSecret ()
    {
    	return pref.getString("AUTH_TOKEN_SECRET", "");
    }
    
    public void setTokenSecret (String secret)
    {
    	SharedPreferences.Editor e = pref.edit();
    	e.putString("AUTH_TOKEN_SECRET", secret);
    	e.commit();
    }
    
    
    public String getUserName ()
    {
    	return pref.getString("AUTH_USERNAME", "");
    }
    
    public void setUserName (String username)
    {
    	SharedPreferences.Editor e = pref.edit();
    	e.putString("AUTH_USERNAME", username);
    	e.commit();
    }
    
    public String getPassword()
    {
    	return pref.getString("AUTH_PASSWORD", "");
    }
    
    public void setPassword(String password)
    {
    	SharedPreferences.Editor e = pref.edit();
    	e.putString("AUTH_PASSWORD", password);
    	e.commit();
    }

	public Context get_context() {
		return _context;
	}

	/**
	 * Must be called before any preference-backed method, because pref is null until this line
	 * opens the private file named PREF_NAME.
	 */
	public void set_context(Context _context) {
		this._context = _context;
		
		// Get Preferences
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
    }
	
	/**********************************************************/
	/************FACEBOOK AUTHENTICATION SETTINGS**************/
	/**********************************************************/
	
	private String facebookToken;
	/**
	 * These Facebook and Twitter values live only in memory. After a process restart they are null
	 * until set again, and getMediasetToken then passes null to the matching login call.
	 */
	private String facebookAppId;

	public String getFacebookToken() {
		return facebookToken;
	}

	public void setFacebookToken(String facebookToken) {
		this.facebookToken = facebookToken;
	}

	public String getFacebookAppId() {
		return facebookAppId;
	}

	public void setFacebookAppId(String facebookAppId) {
		this.facebookAppId = facebookAppId;
	}
	
	/**********************************************************/
	/************TWITTER AUTHENTICATION SETTINGS***************/
	/**********************************************************/
	
	private String twitterToken;
	private String twitterTokenSecret;
	private String twitterApiKey;

	public String getTwitterToken() {
		return twitterToken;
	}

	public void setTwitterToken(String twitterToken) {
		this.twitterToken = twitterToken;
	}

	public String getTwitterTokenSecret() {
		return twitterTokenSecret;
	}

	public void setTwitterTokenSecret(String twitterTokenSecret) {
		this.twitterTokenSecret = twitterTokenSecret;
	}
	
	
	
	public String getTwitterApiKey() {
		return twitterApiKey;
	}

	public void setTwitterApiKey(String twitterApiKey) {
		this.twitterApiKey = twitterApiKey;
	}

	/**********************************************************/
	
	public String getAuthStrategyHeader () {
		// For the native strategy with a stored user, the header is "login=" followed by the
		// password, so "abc" gives "login=abc". Any other strategy, or native with no user,
		// returns the strategy text itself, or "" if none is stored.
		String header = getStrategy();
		
		if("native".equalsIgnoreCase(header)) {
			if(getUser() != null) {
				header = "login=" + getPassword();
			}
		}
		
		return header;
	}
	
	/**
	 * Returns the stored id only when it is non-empty and was saved with the same app version.
	 * Otherwise it returns "", which tells the caller to register again.
	 */
	public String getGCMRegistrationId(int currentVersion) {
		//Get GCM registration id
    	String registrationId = pref.getString(PROPERTY_GCM_REG_ID, "");
    	
        // Check if registered
        if (registrationId.isEmpty()) {
            return "";
        }
    
        // Check if app was updated
    	int registeredVersion = pref.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    	// An id saved with version 12 and read with currentVersion 13 yields "". A missing version
    	// key reads as Integer.MIN_VALUE, which differs from any non-negative currentVersion.
    	if (registeredVersion != currentVersion) {
    		return "";
    	}
    	
    	return registrationId;
	}
	
	/**
	 * Both values go into one commit, so an id is never stored without its version.
	 */
	public void setGCMRegistrationId (String registrationId, int appVersion)
	{
		SharedPreferences.Editor e = pref.edit();    	
    	e.putString(PROPERTY_GCM_REG_ID, registrationId);
    	e.putInt(PROPERTY_APP_VERSION, appVersion);
    	e.commit();
	}
	
	/**
	 * Facebook Access Routines
	 */
	
	public static interface AddIdentityListener {
		/**
		 * success is true only when the backend call and the user update both finished; on
		 * failure, e holds the exception that was caught.
		 */
		public void addIdentityFinished(Boolean success, String provider, Exception e);
	}
	
	/**
	 * Shared base for both Facebook open requests. It binds the activity and status callback and
	 * starts with read permissions, which the public builders then set again or replace.
	 */
	private Session.OpenRequest getFacebookAbstractOpenRequest(Activity context, Session.StatusCallback statusCallback) {

		Session.OpenRequest openRequest = new Session.OpenRequest(context);
		if (openRequest != null) {	
			openRequest.setPermissions(getFacebookReadPermissions());
			openRequest.setCallback(statusCallback);
		}

		return openRequest;
	}
	
	private List<String> getFacebookReadPermissions() {
		return Arrays.asList("public_profile", "user_friends", "email");
	}
	
	private List<String> getFacebookPublishPermissions() {
		return Arrays.asList("publish_actions");
	}

	public Session.OpenRequest getFacebookReadOpenRequest(Activity context, Session.StatusCallback statusCallback) {

		Session.OpenRequest openRequest = getFacebookAbstractOpenRequest(context, statusCallback);
		if (openRequest != null) {
			openRequest.setPermissions(getFacebookReadPermissions());
		}
		
		return openRequest;
	}

	/**
	 * Sends read and publish permissions together in one list: public_profile, user_friends, email
	 * and publish_actions.
	 */
	public Session.OpenRequest getFacebookPublishOpenRequest(Activity context, Session.StatusCallback statusCallback) {
		Session.OpenRequest openRequest = getFacebookAbstractOpenRequest(context, statusCallback);
		if (openRequest != null) {
			// take into account read permissions as well
			ArrayList<String> permissions = new ArrayList<String>(getFacebookReadPermissions());
			permissions.addAll(getFacebookPublishPermissions());
			
			openRequest.setPermissions(permissions);
		}
		
		return openRequest;
	}

	/**
	 * Builds the request that asks for the publish permission on an existing session
	 * 
	 * @param context
	 */
	public Session.NewPermissionsRequest getFacebookPublishNewPermissionsRequest(Activity context) {
		// Lists only publish_actions. It is applied to a session already opened for read, both in
		// createFbPublishConnection and in the read-and-publish callback.
		List<String> newPermissions = new ArrayList<String>();
		newPermissions.add("publish_actions");
		
		return new Session.NewPermissionsRequest(context, newPermissions);
	}
	
	/**
	 * Returns false for a null session or a null permission list.
	 */
	public boolean hasSessionPublishPermissions(Session session) {
		return session!=null && session.getPermissions()!=null && session.getPermissions().contains("publish_actions");
	}

	/** Facebook session starts from different entry points in the app and from different open requests (read/publish)
	 * the cross-session callback allows us to add the publish callback to an existing read session that needs or exceeds
	 *         read permissions.
	 * 
	 * @param context, facebookPublishCallback
	 */
	@UiThread
	public void createFbPublishConnection(Activity context, Session.StatusCallback facebookPublishCallback) {
		
		// @UiThread makes AndroidAnnotations run this body on the main thread, whatever thread
		// calls it.
		Session session = Session.getActiveSession();
		if(session == null) { // if it's null, we need to create a new session and put it in active state
			session = new Session(context);
			Session.setActiveSession(session);
			
			// A new Session is in CREATED_TOKEN_LOADED when an earlier login left a cached token,
			// so that login is reopened for read.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(getFacebookReadOpenRequest(context, getFacebookReadAndPublishStatusCallback(context, facebookPublishCallback)));
			}
			
		}

		// A session that is neither opened nor closed is opened for read; once it opens, the
		// chained callback asks for publish permissions.
		if (!session.isOpened() && !session.isClosed()) { // not opened yet, open it for read
			session.openForRead(getFacebookReadOpenRequest(context, getFacebookReadAndPublishStatusCallback(context, facebookPublishCallback)));
		} else {
			// An open session without publish_actions only needs the extra permission.
			// facebookPublishCallback is registered first so that it receives the result.
			if (!session.isClosed() && !hasSessionPublishPermissions(session)) { // add publish permissions
				session.addCallback(facebookPublishCallback); // receives the result of the publish permissions request
				session.requestNewPublishPermissions(getFacebookPublishNewPermissionsRequest(context));
			} else {
				// The remaining cases, a closed session or one that already has publish_actions,
				// go through openActiveSession with the login UI allowed and the same chained
				// callback.
				Session.openActiveSession(context, true, getFacebookReadAndPublishStatusCallback(context, facebookPublishCallback));
			}
		}
		
	}

	/**
	 * Turns a read login into a publish request. It removes itself on the first opened or closed
	 * state, so it acts only once, and after that facebookPublishCallback receives the session's
	 * state changes.
	 */
	private Session.StatusCallback getFacebookReadAndPublishStatusCallback(final Activity context,
			final Session.StatusCallback facebookPublishCallback) {
		return new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if(state.isOpened()) {
					session.removeCallback(this);
					session.addCallback(facebookPublishCallback);
					session.requestNewPublishPermissions(getFacebookPublishNewPermissionsRequest(context));
				}
				else if(state.isClosed())
				{
					// On close, the active session is cleared and the caller's callback is invoked
					// directly, because it was never registered on this session.
					session.removeCallback(this);
					Session.setActiveSession(null);
					facebookPublishCallback.call(session, state, exception);
				}
				
			}

		};
	}
	
	/**
	 * Adds the new identity (provider) to the currently merged users
	 * @param provider 	"facebook" or "twitter"
	 * @param token		
	 */
	@Background
	public void addIdentityToEvsalix(String provider, String token, String tokenSecret, AddIdentityListener listener) {
		
		// @Background runs this off the main thread, so the listener is called on that worker
		// thread. Any exception, including a null stored user or a response without a body, is
		// caught and passed to the listener, or printed when there is no listener.
		try {
			User user = getUser();
			HashMap<String, String> bodyHash = new HashMap<String, String>();
			bodyHash.put("provider", provider);
			bodyHash.put("token", token);
			// tokenSecret is added only when Utils.isValidString accepts it; otherwise the body
			// carries just provider and token.
			if (Utils.isValidString(tokenSecret)) {
				bodyHash.put("tokenSecret", tokenSecret);
			}
			
			ResponseEntity<HashMap> resp = restClientProxy.getClient().addIdentity(bodyHash);
			
			// Only "facebook" and "twitter" update a uid. For any other provider the call still
			// reports success and the unchanged user is saved again.
			if ("facebook".equals(provider)) {
				user.setFbUid((String) resp.getBody().get("uid"));
			}
			else if ("twitter".equals(provider)) {
				user.setTwUid((String) resp.getBody().get("uid"));
			}
			
			// The updated user has to be saved back, because getUser returns a new copy on every
			// call.
			setUser(user);
			if (listener != null) {
				listener.addIdentityFinished(true, provider, null);
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.addIdentityFinished(false, provider, e);
			}
			else {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Cache for getMediasetToken. setMediasetToken sets both fields together, while logout clears
	 * only the token.
	 */
	private Date mediasetTokenRefreshDate;
	private String mediasetToken;
	public static final int MEDIASET_TOKEN_TTL = 15 * 60; // 15 minutes in seconds
	
	/**
	 * Returns null whenever Utils.is16mmApp() is false, without logging in. Otherwise it reuses a
	 * fresh cached token, or logs in with the stored strategy and exchanges the returned os token
	 * for a new one.
	 */
	public String getMediasetToken() {
		if (!Utils.is16mmApp()) {
			return null;
		}
		
		if (mediasetToken != null && !mediasetToken.isEmpty() && mediasetTokenRefreshDate != null) {
			Date currentDate = new Date();
			long diffInMs = currentDate.getTime() - mediasetTokenRefreshDate.getTime();
			long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
			
			// A token counts as fresh when its age is above 0 and below 900 seconds. A token set
			// 600 s ago is reused and one set 960 s ago is refreshed; an age of 0 s, within the
			// first second, also leads to a refresh.
			if (diffInSec > 0 && diffInSec < MEDIASET_TOKEN_TTL) {
				return mediasetToken;
			}
		}
		
		// For the native strategy getUser() must not be null, or the getEmail() call throws.
		String strategy = getStrategy();
		MediasetResponse response = null;
		MediasetResponse tokenResponse = null;
		
		if ("native".equalsIgnoreCase(strategy)) {
			response = mediasetRestClient.loginEmail(getUser().getEmail(), getPassword());
			
		}
		else if ("facebook".equalsIgnoreCase(strategy)) {
			response = mediasetRestClient.loginFacebook(getFacebookToken(), getFacebookAppId());
			
		}
		else if ("twitter".equalsIgnoreCase(strategy)) {
			response = mediasetRestClient.loginTwitter(getTwitterToken(), getTwitterTokenSecret(), getTwitterApiKey());
			
		}
		
		// no known login strategy: keep the current token
		if (response == null) {
			return mediasetToken;
		}
		
		int errCode = response.getErrorCode(); 
		// Only errorCode 0 together with a valid os token leads to the exchange. Any failure
		// leaves mediasetToken and its date unchanged, so the previous, possibly expired, token is
		// returned.
		if  (errCode == 0) {
			String osToken = response.getOsToken();
			if (Utils.isValidString(osToken)) {
				tokenResponse = mediasetRestClient.getMediasetToken(osToken);
				if (tokenResponse.getErrorCode() == 0 && Utils.isValidString(tokenResponse.getToken())) {
					setMediasetToken(tokenResponse.getToken());
				}
			}
		}
		
		return mediasetToken;
	}
	
	/**
	 * Resets the refresh date to now, so the TTL counts from when the token was stored here.
	 */
	public void setMediasetToken(String token) {
		mediasetToken = token;
		mediasetTokenRefreshDate = new Date();
	}
}
