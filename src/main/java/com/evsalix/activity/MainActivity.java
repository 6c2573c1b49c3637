/*
 * Runs the login entry screen: onCreate and afterViews read the stored SessionManager strategy,
 * login flags and the launching Intent (deep-link data, a notificationUri extra, other extras) to
 * decide whether to log in silently, resume a Facebook or Twitter OAuth round trip, or show the
 * login buttons. Every successful path ends in authenticateOnEvsalix, which sends provider and
 * token headers through restClientProxy, stores the returned User, and then either reopens signup
 * for draft users or calls presentApp. presentApp loads the menu if needed, registers for GCM,
 * starts the upload service and opens the first channel or the screen named by uriInfo. Background
 * methods share the mAuthenticating flag and touch views through @UiThread methods such as
 * loginFailed and hideSplashScreen.
 */
package com.evsalix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.activeandroid.query.Select;
import com.evsalix.AppDelegate;
import com.evsalix.Const;
import com.evsalix.EvsaLixTracker;
import com.evsalix.MediasetRestClient;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.model.DSMenu;
import com.evsalix.model.DSMenuItem;
import com.evsalix.model.MediasetResponse;
import com.evsalix.model.SessionManager;
import com.evsalix.model.User;
import com.evsalix.model.UserStory;
import com.evsalix.rest.RestClientProxy;
import com.evsalix.rest.UploadService_;
import com.evsalix.social.TwitterSession;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

@EActivity(R.layout.activity_main)
public class MainActivity extends Activity 
{
	private static Twitter twitter;
	private static RequestToken requestToken;	
	
	/**
	 * Set in presentApp, or lazily in registerInBackground when still null.
	 */
	private GoogleCloudMessaging gcm;
	/**
	 * Holds either the ID stored by SessionManager for this versionCode or a newly registered one;
	 * sendRegistrationIdToBackend reads it from here.
	 */
	private String regid;

    @Bean SessionManager sessionManager;
    @Bean RestClientProxy restClientProxy;
    @RestService MediasetRestClient mediasetRestClient;
   
    
    // Facebook
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    
	private ProgressDialog progressDialog;
	
	@ViewById(R.id.splashImage) ImageView splashImage;
	@ViewById(R.id.login_background_imageview) ImageView backgroundImageView;
	@ViewById(R.id.login_background_videoview) VideoView backgroundVideoView;
	
	/**
	 * Key/value pairs taken from a deep-link path, a notification URI or a "uriInfo" extra; null
	 * when none applies. It is forwarded to sign-in and signup screens and read by handleUriInfo
	 * after login.
	 */
	private HashMap<String, String> uriInfo = null;
	
	/**
	 * True while a background login chain runs; afterViews reads it so it does not hide the splash
	 * while a login is still in flight.
	 */
	private boolean mAuthenticating = false;
	
	/**
	 * Picks a startup path from stored login state. The branches are tested in order and only the
	 * first match runs: silent native relogin, finishing a first login that handed back a
	 * mediasetToken extra, direct entry when presentApp is requested, clearing half-finished
	 * Twitter or draft sessions, or resuming a Facebook session.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Hide system navigation
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		
		super.onCreate(savedInstanceState);	
		
		Log.d(MainActivity.class.getSimpleName(), "onCreate uri:" + getIntent().getData());
		
		Uri uri = getIntent().getData();
		
		// Silent relogin needs a 16mm build, the native strategy, the logged-in flag and a stored
		// user; the stored email and password are replayed through silentLoginEmail.
		if(Utils.is16mmApp()
			&& ("native".equalsIgnoreCase(sessionManager.getStrategy())
				&& sessionManager.isLoggedIn()
				&& sessionManager.getUser() != null))	{
			// Perform silent login
			silentLoginEmail(sessionManager.getUser().getEmail(), sessionManager.getPassword());
		}
		else if(Utils.is16mmApp() && Utils.isValidString(getIntent().getStringExtra("mediasetToken")))	{
			// First login ok and registered
			showSplashScreen();				
			// The token is stored first, then the same extra is sent as the token with provider
			// "mediaset".
			sessionManager.setMediasetToken(getIntent().getStringExtra("mediasetToken"));
			authenticateOnEvsalix("mediaset", getIntent().getStringExtra("mediasetToken"), null);			
		}
		else if (getIntent() != null && getIntent().getBooleanExtra("presentApp", false) && sessionManager.isLoggedIn())	{
			// onCreate handles this case, which is why afterViews skips its own native presentApp
			// call when the extra is set.
			presentApp();
		}	
		else if(sessionManager.getStrategy().equalsIgnoreCase("twitter") && (uri == null || (uri != null && !uri.toString().startsWith("evsalix://t4joauth"))) && !sessionManager.isLoggedIn())	{
			// Utente impostato come loggato con metodo twitter ma senza logindata, arriva da menu precedente! 
			sessionManager.logout();
			// Twitter strategy, not logged in and not returning from the OAuth redirect means the
			// stored strategy is left over, so it is cleared and the login buttons are shown.
			hideSplashScreen();
		}	
		else if((sessionManager.getStrategy() != null && (!sessionManager.getStrategy().equalsIgnoreCase("twitter") && sessionManager.getUser() == null))
				|| (sessionManager.getUser() != null && "draft".equalsIgnoreCase(sessionManager.getUser().getState())))	{
			// User had not completed login/signup procedure
			sessionManager.logout();
			// Covers a non-Twitter strategy with no stored user, or a user whose state is "draft";
			// either way the session is dropped so login starts over.
			hideSplashScreen();
		}	
		else if("facebook".equalsIgnoreCase(sessionManager.getStrategy()))	{
			
			// Makes the Facebook SDK include access tokens in its log output.
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
			
			Session session = Session.getActiveSession();
			
			// With no active session, one is restored from the saved state or created fresh; only
			// when it loaded a cached token and a user is stored is it opened, and the result then
			// arrives through statusCallback.
			if(session == null)	{
			
				if(savedInstanceState != null)	{
					session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
				}
				
				if(session == null)	{
					session = new Session(this);
				}
				
				Session.setActiveSession(session);
				
				if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED) && sessionManager.getUser() != null)	{
					session.openForRead(getFacebookOpenRequest());
				}	
			}	
			else 	{
				// An already open session skips the open step and goes straight to server
				// authentication with its token.
				if(session.isOpened())	{
					authenticateOnEvsalix("facebook", session.getAccessToken(), null);
				}	
			}
		}	
	}	
	
	/**
	 * Runs once the views are bound. It first resolves uriInfo (extra, then deep-link data, then
	 * the notificationUri extra) and sends password-reset links to ChangePasswordActivity_; then
	 * it picks a login continuation by strategy.
	 */
	@AfterViews
	void afterViews()	{
		
		Intent intent = getIntent();
		
		// Check if comes from a link
		uriInfo = (HashMap<String, String>)intent.getSerializableExtra("uriInfo");
		
		Uri uri = intent.getData();
		
		// The t4joauth URI is the Twitter callback, not a content link, so it is never parsed into
		// uriInfo.
		if(uriInfo == null && uri != null && !uri.toString().startsWith("evsalix://t4joauth"))	{
			uriInfo = parseUri(uri.toString());
			
			// A forgotpassword link leaves login entirely; finish and return stop any login branch
			// below from also starting another screen.
			if(uriInfo != null && "forgotpassword".equalsIgnoreCase(uriInfo.get(getString(R.string.urltype))))	{					
				Intent changePasswordIntent = new Intent(this, ChangePasswordActivity_.class);
				changePasswordIntent.putExtra("uriInfo", uriInfo);
				changePasswordIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				changePasswordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(changePasswordIntent);
				
				finish();
				return;
			}
		}
		else if(uriInfo == null && uri == null && Utils.isValidString(intent.getStringExtra("notificationUri")))	{
			// Check for notification uri info
			uriInfo = parseUri(intent.getStringExtra("notificationUri"));				
		}	
		
		// Non-16mm native users who are already logged in go straight in; the presentApp extra is
		// excluded because onCreate has already called presentApp for it.
		if(!Utils.is16mmApp() && sessionManager.isLoggedIn() && "native".equals(sessionManager.getStrategy()) && !intent.getBooleanExtra("presentApp", false))	{
			// 16mm is handled differently by Login
			presentApp();
		}	
		else if(sessionManager.isLoggedIn() && "twitter".equals(sessionManager.getStrategy()))	{		
			// L'utente e' gia' loggato ma bisogna riautenticarsi sul server evsalix...
			showProgressDialog();
			
			// The server session must be set up again on each launch: 16mm builds go through
			// mediasetLoginTwitter with the stored Twitter token and secret, other builds
			// authenticate directly with the twitter provider using getToken and getTokenSecret.
			if(Utils.is16mmApp())	{
				mediasetLoginTwitter(sessionManager.getTwToken(), sessionManager.getTokenSecret(), Const.TW_CONSUMER_KEY);
			}	
			else	{
				authenticateOnEvsalix("twitter", sessionManager.getToken(), sessionManager.getTokenSecret());
			}	
		}
		else if("twitter".equals(sessionManager.getStrategy()))	{
			
			// Back from Twitter's authorization page: the redirect must carry oauth_verifier, and
			// without a valid one the login is dropped and the buttons shown.
			if (uri != null && uri.toString().startsWith("evsalix://t4joauth")) 
			{
				String verifier = uri.getQueryParameter("oauth_verifier");
				
				if(!Utils.isValidString(verifier))	{
					sessionManager.logout();
					hideSplashScreen();
				}
				else	{
					try
					{
						showProgressDialog();
						// Uses the static requestToken from loginTW; the exchange itself runs on a
						// background thread.
						getOAuthAccessToken(requestToken, verifier);
					}
					catch(Exception e)
					{
						System.out.println(e);
					}
				}
			}
		}
		else if(!"facebook".equals(sessionManager.getStrategy()) && !this.mAuthenticating)    {
			// Facebook logins keep the splash because SessionStatusCallback decides the outcome; a
			// background login in progress also keeps it.
			hideSplashScreen();
		}
	}	
	
	/**
	 * Two-step exchange: loginEmail returns a one-shot token (getOsToken), getMediasetToken trades
	 * it for a session token, and that token is stored and passed to authenticateOnEvsalix with
	 * provider "mediaset". A nonzero error code or any exception ends in loginFailed.
	 */
	@Background
	protected void silentLoginEmail(String email, String password)	{
		
		mAuthenticating = true;
		showSplashScreen();
		
		try	{
			
			MediasetResponse loginResult = mediasetRestClient.loginEmail(email, password);				
			
			int errorCode = loginResult.getErrorCode();
			
			if(errorCode == 0)	{
				String onesthotToken = loginResult.getOsToken();
				
				if(Utils.isValidString(onesthotToken))	{
					loginResult = null;
					
					loginResult = mediasetRestClient.getMediasetToken(onesthotToken);
					
					if(loginResult.getErrorCode() == 0 && Utils.isValidString(loginResult.getToken()))	{
						sessionManager.setMediasetToken(loginResult.getToken());
						
						// Authenticate on evsalix				
						authenticateOnEvsalix("mediaset", loginResult.getToken(), null);						
					}						
					else	{
						loginFailed();
					}	
				}
			}
			else	{
				loginFailed();
			}				
		}
		catch(Exception e)	{
			loginFailed();
			e.printStackTrace();
		}
		finally	{
			mAuthenticating = false;
		}	
	}
	
	/**
	 * Strips the query string, then one known prefix (the in-app scheme or the http scheme, each
	 * followed by host and path from string resources), then all leading slashes, and parses the
	 * rest as key/value pairs. For prefix P, "P/a/1/b/2?x=y" becomes {a=1, b=2}. Returns null when
	 * Utils.isValidString rejects the input.
	 */
	protected HashMap<String, String> parseUri(String rawUri)	{
		
		HashMap<String, String> uriInfo = null;
		
		String uriString = rawUri;		
		
		if(Utils.isValidString(uriString))	{
			
			// Remove GET parameters
			int indexOfKey = uriString.indexOf("?", 0);
			
			if(indexOfKey != -1)	{
				uriString = uriString.substring(0, indexOfKey);
			}
			
			String prefixUrl =  getString(R.string.inappurlprefix) + "://" + getString(R.string.urlhost) + getString(R.string.urlpath);
			String httpUrl =  getString(R.string.urlprefix) + "://" + getString(R.string.urlhost) + getString(R.string.urlpath);
						
			if(uriString.startsWith(prefixUrl))	{
				uriString = uriString.substring(prefixUrl.length());
			}	
			else if(uriString.startsWith(httpUrl))	{
				uriString = uriString.substring(httpUrl.length());
			}
			
			// Removes every leading slash, so "/a/1" and "//a/1" both parse as "a/1".
			while(uriString.startsWith("/"))	{
				uriString = uriString.substring(1);
			}	
			
			// Parse params				
			uriInfo = getHashMapFromUriParameters(uriString);
		}	
		
		return uriInfo;
	}	
	
	/**
	 * Splits on "/" and reads the segments as alternating key and value: "story/abc/s/7" gives
	 * {story=abc, s=7}. An odd count gives null rather than a partial map, so "a/1/b" is rejected.
	 * String.split drops trailing empty segments, so "a/1/" still parses; an empty string splits
	 * into one segment and gives null. A repeated key keeps its last value.
	 */
	protected HashMap<String, String> getHashMapFromUriParameters(String parametersString)	{
		
		HashMap<String, String> uriInfo = null;
		
		String[] segments = parametersString.split("\\/");
		
		if(segments.length > 0 && segments.length % 2 == 0)	{
			
			uriInfo = new HashMap<String, String>();					
			
			for (int i = 0; i < segments.length; i+=2) 
			{
			  uriInfo.put(segments[i], segments[i+1]);
			}
			
		}
		
		return uriInfo;
	}
	
	@Override
    public void onStart() {
        // statusCallback is attached only between onStart and onStop, so Facebook state changes
        // reach SessionStatusCallback only while the activity is visible.
        super.onStart();
        Session session = Session.getActiveSession();
        if (session != null) {
                session.addCallback(statusCallback);
        }
   }
	
	@Override
    public void onStop() {
        super.onStop();
        Session session = Session.getActiveSession();
        if (session != null) {
                session.removeCallback(statusCallback);
        }
    }
	
	/**
	 * Dismisses any dialog left by a previous screen and shows the buttons when no strategy is
	 * stored. Non-Remix builds play the looping background video from a raw resource; Remix builds
	 * show the static image instead.
	 */
	@Override
	protected void onResume() 	{
		super.onResume();
		
		dismissProgressDialog();
		
		if(!Utils.isValidString(sessionManager.getStrategy()))	{
			hideSplashScreen();
		}	
		
		if(backgroundVideoView != null && !Utils.isRemixApp())	{
			backgroundVideoView.setVisibility(View.VISIBLE);
			
			String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.timelapse_head;

			Uri uri = Uri.parse(uriPath);
			
			backgroundVideoView.setVideoURI(uri);
			
			backgroundVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
					{
			            @Override
			            public void onPrepared(MediaPlayer mp) 
			            {
			                // Restarts the background clip from the start each time it ends.
			                mp.setLooping(true);
			            }
			        });
			        
			        // error listener
					backgroundVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() 
			        {
			            @Override
			            public boolean onError(MediaPlayer player, int arg1, int arg2) 
			            {

			            	Log.i("LOGIN PLAYER", "Error Arg1: " + arg1 + " Arg2: " + arg2);
			                // Returning false lets VideoView fall back to its default error
			                // handling.
			                return false;
			            }
			        });

			        // begin playback
			        backgroundVideoView.start();
			        
			        backgroundVideoView.setVisibility(View.VISIBLE);
			        backgroundImageView.setVisibility(View.GONE);
		}
		else if(Utils.isRemixApp() && backgroundImageView != null)	{
			backgroundImageView.setVisibility(View.VISIBLE);
			
			if(backgroundVideoView != null)	{
				backgroundVideoView.setVisibility(View.GONE);
			}	
			
			// Cleared so loginFailed's null check skips restarting playback in Remix builds.
			backgroundVideoView = null;
		}			
		
		EvsaLixTracker.getInstance().trackPage(this, "/login");
	}
	
	/* 
	 * Handle facebook login
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Passes the login result to the active Facebook session so it can finish opening and
	    // report through statusCallback.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	 super.onSaveInstanceState(outState);
	    Session session = Session.getActiveSession();
	    // Saved here so onCreate can rebuild the session with restoreSession after the activity is
	    // recreated.
	    Session.saveSession(session, outState);
	}
	
	/**
	 * Reacts to each Facebook session change: an opened session starts the server login
	 * (mediasetLoginFacebook on 16mm builds, otherwise authenticateOnEvsalix with provider
	 * facebook); a closed one clears the active session, logs out and restores the login screen.
	 * Other states are ignored.
	 */
	private class SessionStatusCallback implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception) 
		{
			if(session != null && session.isOpened())	{
				if(Utils.is16mmApp())	{
					// Perform mediaset login					
					mediasetLoginFacebook(session);					
				}	
				else	{
					// Authenticate on evsalix
					authenticateOnEvsalix("facebook", session.getAccessToken(), null);
				}	
			}	
			else if(session.isClosed())	{				
				Session.setActiveSession(null);
				sessionManager.logout();
				dismissProgressDialog();
				hideSplashScreen();
			}	
		}
	}
	
	Session.OpenRequest getFacebookOpenRequest()	{
		// SessionManager builds the read request with statusCallback attached, so opening the
		// session reports back to SessionStatusCallback.
		return sessionManager.getFacebookReadOpenRequest(this, statusCallback);
	}	
	
	@UiThread
	protected void showSplashScreen()	{
		splashImage.setVisibility(View.VISIBLE);
	}	
	
	@UiThread
	protected void hideSplashScreen()	{	
		// The login pageview is tracked only when the splash was not already GONE, so repeated
		// hide calls count once.
		if(splashImage.getVisibility() != View.GONE)	{
			EvsaLixTracker.getInstance().trackShinyStatPageview("login",  "login", "login");  
		}	
		
		splashImage.setVisibility(View.GONE);
	}	
	
	@Click(R.id.login_facebook_btn)
	@UiThread
	void onClickLoginFB()
	{
		// Sets the strategy before opening so SessionStatusCallback and loginFailed's tracking
		// know which provider is in use. A session that is neither opened nor closed is opened for
		// read; otherwise openActiveSession builds a new one with the login UI allowed. Either way
		// the result arrives through statusCallback.
		EvsaLixTracker.getInstance().trackEvent(this, "login", "login", "login-with-facebook", null);
		EvsaLixTracker.getInstance().trackShinyStatEvent("Login", "Facebook");
		
		// Authenticate
		showSplashScreen();
		showProgressDialog();
		
		sessionManager.setStrategy("facebook");
		
		Session session = Session.getActiveSession();		
				
		if(session == null)	{
			session = new Session(this);
			Session.setActiveSession(session);
			
			// Should not happen
			if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED))	{
				session.openForRead(getFacebookOpenRequest());
			}
		}	
		
		if(!session.isOpened() && !session.isClosed())	{
			session.openForRead(getFacebookOpenRequest());
		}	
		else	{
			Session.openActiveSession(this, true, statusCallback);
		}	
	}	
	
	@Click(R.id.login_twitter_btn)
	@UiThread
	void onClickLoginTW()
	{
		EvsaLixTracker.getInstance().trackEvent(this, "login", "login", "login-with-twitter", null);
		EvsaLixTracker.getInstance().trackShinyStatEvent("Login", "Twitter");
		
		showProgressDialog();
		
		// The strategy must be stored before leaving for the browser, because afterViews checks it
		// when the t4joauth redirect comes back.
		sessionManager.setStrategy("twitter");
		loginTW();
	}	
	
	@Click(R.id.register_play_btn)
	@UiThread
	void onClickSignupEmail()
	{
		// 16mm builds sign up in MediasetLoginWebViewActivity_ with type "native", others in
		// SignUpActivity_; uriInfo is forwarded so a pending link survives signup.
		sessionManager.setStrategy("native");
		
		Intent i;
		
		if(Utils.is16mmApp())	{
			i = new Intent(this, MediasetLoginWebViewActivity_.class);
			i.putExtra("type", "native");
		}
		else	{
			i = new Intent(this, SignUpActivity_.class);
		}	
		
		// Passed as the string "false", not a boolean.
		i.putExtra("menuEnabled", "false");		
		
		if(uriInfo != null)	{
			i.putExtra("uriInfo", uriInfo);
		}	
		
		EvsaLixTracker.getInstance().trackShinyStatEvent("Login", "Email");
		
		startActivity(i);
	}	
	
	@Click(R.id.login_play_btn)
	@UiThread
	void onClickLoginEmail()
	{
		// Email sign-in sets the native strategy and forwards any pending uriInfo to
		// SignInActivity_.
		sessionManager.setStrategy("native");
		
		Intent i = new Intent(this, SignInActivity_.class);
		
		if(uriInfo != null)	{
			i.putExtra("uriInfo", uriInfo);
		}	
		
		EvsaLixTracker.getInstance().trackShinyStatEvent("Login", "Login");
		
		startActivity(i);
	}	

	
	@Background 
	void loginTW()
	{
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey(Const.TW_CONSUMER_KEY);
		configurationBuilder.setOAuthConsumerSecret(Const.TW_CONSUMER_SECRET);
		Configuration configuration = configurationBuilder.build();
		
		twitter = new TwitterFactory(configuration).getInstance();
		
		try
		{
			requestToken = twitter.getOAuthRequestToken("evsalix://t4joauth");
			
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(requestToken.getAuthenticationURL())));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			loginFailed();
		}
	}
	
	@Background
	void getOAuthAccessToken(RequestToken twRequestToken, String twVerifier)
	{
		try
		{
			// Trades the request token and verifier for an access token on the static client;
			// loginTW must have run earlier in the same process.
			AccessToken accToken = twitter.getOAuthAccessToken(twRequestToken, twVerifier);
			
			if(Utils.is16mmApp())	{
				// Perform mediaset login
				
				mediasetLoginTwitter(accToken.getToken(), accToken.getTokenSecret(), Const.TW_CONSUMER_KEY);
			}
			else	{
				// Authenticate on evsalix
				authenticateOnEvsalix("twitter", accToken.getToken(), accToken.getTokenSecret());
			}	
		}
		catch(Exception e)
		{
			System.out.println(e);
			loginFailed();
		}
	}	
	
	@Background
	void authenticateOnEvsalix(String provider, String token, String secret)	{
		// Set first so afterViews, running on the UI thread, sees a login in progress.
		mAuthenticating = true;
		
		HashMap<String, String> headers = new HashMap<String, String>();	
		// The provider and token headers must be on the proxy before getClient().authorizeUser();
		// the secret header is added only when valid, as for Twitter.
		headers.put("X-EVSALIX-PROVIDER", provider);
		headers.put("X-EVSALIX-TOKEN", token);
		
		if(Utils.isValidString(secret))	{
			headers.put("X-EVSALIX-SECRET", secret);
		}	
		
		restClientProxy.setCustomHeaders(headers);
		
		try {			
			User user = restClientProxy.getClient().authorizeUser();
			
			if(user != null)	{
				// Drafts are still stored as logged in; onCreate's draft check logs them out on
				// the next launch if signup is never finished.
				boolean userDraft = user.state.equals("draft");
				
				sessionManager.setUser(user);
				// Kept so the Twitter branch of afterViews can authenticate again on later
				// launches without asking the user.
				sessionManager.setToken(token);
				sessionManager.setTokenSecret(secret);
				sessionManager.setIsLoggedIn(true);
				
				if(userDraft)	{					
					// Signup aborted by user; complete the missing data
					
					Intent i = new Intent(this, SignUpActivity_.class);
					i.putExtra("completeData", true);
					
					if(uriInfo != null)	{
						i.putExtra("uriInfo", uriInfo);
					}	
					
					startActivity(i);	
				}
				else	{
					presentApp();
				}					
			}	
			else	{
				// A null user shows an alert but does not call loginFailed, so the stored session
				// is left as it was.
				getAppDelegate().showAlert(this, null, "Errore durante la login. Riprova più tardi.");
			}	
		}
		catch(ResourceAccessException e)	{
			// User offline => show menu and stories
			if(sessionManager.isLoggedIn() && sessionManager.getUser() != null)	{
				presentApp();
			}	
			else	{
				loginFailed();
			}	
		}
		catch (RestClientException e) {	
			
			System.out.println("ERROR: " + e);
			
			loginFailed();
		}
		catch(Exception e)	{
			e.printStackTrace();
			
			loginFailed();
		}
		finally	{
			mAuthenticating = false;
		}	
	}	
	
	@UiThread
	void loginFailed()	{
		sessionManager.logout();
		mAuthenticating = false;
		
		hideSplashScreen();		
		
		if(this.backgroundVideoView != null)	{
			this.backgroundVideoView.start();
		}	
		
		dismissProgressDialog();
		
		Toast.makeText(this, "Utente o password errate.", Toast.LENGTH_SHORT).show();
		
		String action = null;
		if("facebook".equalsIgnoreCase(sessionManager.getStrategy())
			|| "twitter".equalsIgnoreCase(sessionManager.getStrategy()))	{
			// Gives "login-with-facebook" or "login-with-twitter"; native maps to
			// "login-with-email", and any other strategy tracks a null action.
			action = "login-with-" + sessionManager.getStrategy();
		}				
		else if("native".equalsIgnoreCase(sessionManager.getStrategy()))	{
			action = "login-with-email";
		}	
		
		EvsaLixTracker.getInstance().trackEvent(this, "login", "login-error", action , null);
	}
	
	@UiThread
	void presentApp()
	{
		// Runs in two passes when the menu is missing: loadMenu loads it in the background and
		// calls presentApp again, and that pass does the rest. setupLocalDB runs on both passes
		// and needs a stored user.
		setupLocalDB();
		
		if(getAppDelegate().getDSMenu() == null)	{
			loadMenu();
		}
		else	{
			// Start Notification
			if(checkPlayServices()) {
	            gcm = GoogleCloudMessaging.getInstance(this);
	            // The stored ID is looked up for the current versionCode; an empty result starts a
	            // new registration in the background.
	            regid = sessionManager.getGCMRegistrationId(MainActivity.getAppVersion(getApplicationContext()));
	            
	            if (regid.isEmpty()) 
	            {
	                registerInBackground();
	            }
	        }			
				
			// Start upload service
			startService(new Intent(this, UploadService_.class));
			
			dismissProgressDialog();
			
			// Send tracking
			String action = null;
			if("facebook".equalsIgnoreCase(sessionManager.getStrategy())
				|| "twitter".equalsIgnoreCase(sessionManager.getStrategy()))	{
				action = "login-with-" + sessionManager.getStrategy();
			}				
			else if("native".equalsIgnoreCase(sessionManager.getStrategy()))	{
				action = "login-with-email";
			}			
			EvsaLixTracker.getInstance().trackEvent(this, "login", "login-success", action , null);
			
			// Present first channel			
			Intent intent = getIntentForFirstChannel();
			
			// handleUriInfo goes first; when it handled a link it has already started its screens
			// and finished, so the first-channel intent is dropped.
			if(uriInfo != null && handleUriInfo())	{
				// uriInfo has the precedence
			}	
			else	{			
				startActivity(intent);
				finish();
			}	
		}
	}
	
	void setupLocalDB()	{
		
		// Publishes the user id globally, then gives this user every UserStory row saved without a
		// userId, one save per row.
		Const.USER_ID = sessionManager.getUser().getId();
				
		// Update pending story and upload with current user Id
		List<UserStory> usList = new Select().from(UserStory.class)
				.where("userId IS NULL")
				.execute();
		
		for(UserStory us : usList)	{
			us.setUserId(Const.USER_ID);
			us.save();
		}			
	}	
	
	/**
	 * Dispatches on the value stored under the R.string.urltype key: story, activities, any type
	 * starting with settings, or profile. Returns true only after starting screens and finishing;
	 * an unknown or missing type returns false and the caller opens the first channel.
	 */
	protected boolean handleUriInfo()	{
		
		boolean result = false;
		
		if(uriInfo != null && uriInfo.size() > 0)	{
			
			Intent storiesIntent = null;
			Intent storyIntent = null;
			Intent activitiesIntent = null;		
			Intent profileIntent = null;
			
			Intent settingsIntent = null;
			Intent editProfileIntent = null;
			
			String urlType = uriInfo.get(getString(R.string.urltype));		
			if(Utils.isValidString(urlType))	{			
				if("story".equalsIgnoreCase(urlType))	{
					
					String channelName = null;
					String channelId = null;
					String channelTitle = null;
					String channelColor = null;
					
					DSMenuItem channel = null;
					
					// The "c" key names a channel looked up in the loaded menu; if that fails the
					// stories screen opens with no channel extras.
					if(Utils.isValidString(uriInfo.get("c")))	{
						
						DSMenu menu = getAppDelegate().getDSMenu();
						if(menu != null)	{
							channel = menu.getChannelItemById(uriInfo.get("c"));
							
							if(channel != null)	{
								// Both the name and the id extras get the channel id, as in
								// getIntentForFirstChannel.
								channelName = channel.getId();
								channelId = channel.getId();
								channelTitle = channel.getTitle();
								// The color is stored without "#", so "ff0000" becomes "#ff0000";
								// a missing color stays null.
								channelColor = channel.getColor() != null ? "#".concat(channel.getColor()) : null;
								
								storiesIntent = getIntentForChannel(channelId, channelName, channelTitle, channelColor);
							}
						}
					}						
					
					if(storiesIntent == null)	{
						storiesIntent = new Intent(this, ChannelsStoriesActivity_.class);
					}	
					
					// The list is started before the story without animation, so the story appears
					// on top and back returns to the list.
					storiesIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					
					startActivity(storiesIntent);
					
					// Handle story
					if(Utils.isValidString(uriInfo.get("s")))	{						
						storyIntent = new Intent(this, StoryActivity_.class);
						
						storyIntent.putExtra("storyId", uriInfo.get("s"));
						storyIntent.putExtra("uriInfo", uriInfo);
						
						startActivity(storyIntent);
					}	
					
					finish();
					result = true;
				}
				else if("activities".equalsIgnoreCase(urlType))	{
					activitiesIntent = new Intent(this, ActivitiesActivity_.class);
					
					activitiesIntent.putExtra("uriInfo", uriInfo);
					
					startActivity(activitiesIntent);
					
					finish();
					result = true;
				}	
				else if(urlType.toLowerCase().startsWith("settings"))	{
					settingsIntent = new Intent(this, SettingsActivity_.class);
					
					settingsIntent.putExtra("uriInfo", uriInfo);
					
					if("settingsprofile".equalsIgnoreCase(urlType))	{
						settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						
						editProfileIntent = new Intent(this, EditProfileActivity_.class);
						editProfileIntent.putExtra("uriInfo", uriInfo);
					}	
					
					startActivity(settingsIntent);
					
					if(editProfileIntent != null)	{
						startActivity(editProfileIntent);
					}	
					
					finish();
					result = true;
				}	
				else if("profile".equalsIgnoreCase(urlType))	{
					
					profileIntent = new Intent(this, ProfileActivity_.class);						
					profileIntent.putExtra("uriInfo", uriInfo);
					
					// The "u" and "follow" keys are optional and passed on only when valid.
					if(Utils.isValidString(uriInfo.get("u")))	{
						profileIntent.putExtra("userId", uriInfo.get("u"));
					}		
					
					if(Utils.isValidString(uriInfo.get("follow")))	{
						profileIntent.putExtra("follow", uriInfo.get("follow"));
					}		
					
					startActivity(profileIntent);
					
					finish();
					result = true;
				}				
			}	
		}	
		
		return result;
	}	
	
	/**
	 * Returns null when the menu or its first channel is missing.
	 */
	protected Intent getIntentForFirstChannel()	{
		
		Intent intent = null;
		
		DSMenu dsMenu = getAppDelegate().getDSMenu();
		
		if(dsMenu != null && dsMenu.getFirstChannel() != null)	{
			
			DSMenuItem menuItem = dsMenu.getFirstChannel();
			
			String color = menuItem.getColor() != null ? "#".concat(menuItem.getColor()) : null;
			
			intent =  getIntentForChannel(menuItem.getId(), menuItem.getId(), menuItem.getTitle(), color);
		}	
		
		return intent;
	}	
	
	protected Intent getIntentForChannel(String channelId, String channelName, String channelTitle, String channelColor)	{
		
		Intent intent = null;
		
		// CLEAR_TOP with NEW_TASK makes the channel screen the top of a fresh stack.
		intent = new Intent(MainActivity.this, ChannelsStoriesActivity_.class); 
		
		intent.putExtra("channelId", channelId);
		intent.putExtra("channelName", channelName);
		intent.putExtra("channelTitle", channelTitle);
		intent.putExtra("channelColor", channelColor);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return intent;
	}
	
	@Background
	void loadMenu()	{
		
		// Runs the menu load on a background thread, then presentApp checks getDSMenu again on the
		// UI thread.
		getAppDelegate().loadMenu(this);
		
		presentApp();
	}	
	
	protected AppDelegate getAppDelegate() {
		return ((AppDelegate)getApplication());
	}
	
	@UiThread
	void showProgressDialog()	{
		getAppDelegate().showProgressDialog(this);
	}
	
	@UiThread
	void dismissProgressDialog()	{
		getAppDelegate().dismissProgressDialog();
	}

	@Background
	void mediasetLoginFacebook(Session session) {
		// Stores the Facebook token and app id, then loginFacebook returns a one-shot token that
		// getMediasetToken trades for a session token, which goes to authenticateOnEvsalix with
		// provider "mediaset". Codes 3 and 5 open the registration web view with the Facebook
		// token and app id; every other result reaches loginFailed.
		mAuthenticating = true;
		
    	showSplashScreen();
    	
    	try	{
    				
    		sessionManager.setFacebookToken(session.getAccessToken());
    		sessionManager.setFacebookAppId(session.getApplicationId());
    			
    	    MediasetResponse oneShotResponse = mediasetRestClient.loginFacebook(session.getAccessToken(), session.getApplicationId());
			
			int errorCode = oneShotResponse.getErrorCode();
		    
		    if(errorCode == 0 && Utils.isValidString(oneShotResponse.getOsToken()))	{				    
		    	MediasetResponse mediasetToken = mediasetRestClient.getMediasetToken(oneShotResponse.getOsToken());
		    				    	
		    	if(mediasetToken.getErrorCode() == 0 && Utils.isValidString(mediasetToken.getToken()))	{
		    				        			    	
					sessionManager.setMediasetToken(mediasetToken.getToken());
	
					// Authenticate on evsalix
					authenticateOnEvsalix("mediaset", mediasetToken.getToken(), null);				
					
				}
				else	{
					// Thrown only to reach the catch below, which handles all failures in one
					// place.
					throw new Exception();
				}
		    }	
		    else if(errorCode == 3 || errorCode == 5)	{
		    	// New account => go to registration page
		    	Intent intent = new Intent(this, MediasetLoginWebViewActivity_.class);    	
		        	        
		        intent.putExtra("type", "facebook");	        
		        intent.putExtra("fbToken", session.getAccessToken());
		        intent.putExtra("fbAppId", session.getApplicationId());
		        
		        startActivity(intent);
		    }	
		    else	{
		    	// Server error
		    	throw new Exception();
		    }						
    	}
		catch(Exception e)	{
			e.printStackTrace();
			
			loginFailed();
			hideSplashScreen();
		}	    		    	
		finally	{
			mAuthenticating = false;
		}	
	}
	
	@Background
	void mediasetLoginTwitter(String twToken, String twTokenSecret, String twApiKey) {
		// Same exchange as mediasetLoginFacebook with Twitter credentials. On success and on codes
		// 3 or 5 the access token and the returned screen name are also stored through
		// TwitterSession; on success the Twitter secret is sent as the secret header with the
		// mediaset token.
		mAuthenticating = true;
		
    	showSplashScreen();
    	
    	try	{
    		    				
    		sessionManager.setTwitterToken(twToken);
    		sessionManager.setTwitterTokenSecret(twTokenSecret);
    		sessionManager.setTwitterApiKey(twApiKey);    		
    			
    	    MediasetResponse oneShotResponse = mediasetRestClient.loginTwitter(twToken, twTokenSecret, twApiKey);
			
    	    AccessToken accs = new AccessToken(twToken, twTokenSecret);
		    TwitterSession twitterSession = new TwitterSession(this);			
			
			int errorCode = oneShotResponse.getErrorCode();
		    
		    if(errorCode == 0 && Utils.isValidString(oneShotResponse.getOsToken()))	{				    
		    	MediasetResponse mediasetToken = mediasetRestClient.getMediasetToken(oneShotResponse.getOsToken());
		    				    	
		    	if(mediasetToken.getErrorCode() == 0 && Utils.isValidString(mediasetToken.getToken()))	{
		    				        			    	
					sessionManager.setTwToken(twToken);					
				    twitterSession.storeAccessToken(accs, oneShotResponse.getTwScreenName());
				    	
					sessionManager.setMediasetToken(mediasetToken.getToken());
											
					// Authenticate on evsalix
					authenticateOnEvsalix("mediaset", mediasetToken.getToken(), twTokenSecret);							
				}
				else	{
					throw new Exception();
				}
		    }	
		    else if(errorCode == 3 || errorCode == 5)	{
		    	// New account => go to registration page
		    	
		    	sessionManager.setTwToken(twToken);
		    	twitterSession.storeAccessToken(accs, oneShotResponse.getTwScreenName());
		    	
		    	Intent intent = new Intent(this, MediasetLoginWebViewActivity_.class);    	
		        
		        intent.putExtra("type", "twitter");	        
		        intent.putExtra("twToken", twToken);
		        intent.putExtra("twTokenSecret", twTokenSecret);
		        intent.putExtra("twApiKey", twApiKey);
		        
		        startActivity(intent);
		    }	
		    else	{
		    	// Server error
		    	throw new Exception();
		    }						
    	}
		catch(Exception e)	{
			e.printStackTrace();
			
			loginFailed();
			hideSplashScreen();
		}	    		    	
		finally	{
			mAuthenticating = false;
		}	
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// NOTIFICATIONS
	
	private boolean checkPlayServices() {
        // Returns true only when Play services are available. A recoverable error shows the
        // platform's fix dialog and an unrecoverable one finishes the activity; both return false,
        // so presentApp skips GCM registration but still opens the app.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                try 
                {
                	// Failures showing the dialog are logged only, so the login flow goes on.
                	GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                }
            } else {
                finish();
            }
            return false;
        }
        return true;
    }
	
	@Background
	void registerInBackground() {
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            }
            
            // Registers with Const.GOOGLE_API_ID as sender; on failure nothing is stored, so the
            // next presentApp tries again.
            regid = gcm.register(Const.GOOGLE_API_ID);
           
            sendRegistrationIdToBackend();
        } catch (Exception ex) {
        	Log.e("GCM", "Error :" + ex.getMessage());
            
        	ex.printStackTrace();
        }
    }
	
	private void sendRegistrationIdToBackend() {
        // Posts the token under the "token" key; the ID is stored with the versionCode only after
        // the server call succeeds, so a failed send is retried on the next presentApp.
        Log.i("GCM TO BACKEND", "send Registration Id To Backend: " + regid);
        
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("token", this.regid);
        
        try
        {
        	restClientProxy.getClient().registerDevice(map);
        	
        	sessionManager.setGCMRegistrationId(this.regid, MainActivity.getAppVersion(getApplicationContext()));        	
        }
        catch(Exception e)
        {
        	Log.e("GCM", "Error registering device:" + e.getMessage());
        	
        	e.printStackTrace();
        }  
    }  
	
	private static int getAppVersion(Context context) {
	    try {
	        // Reads this package's versionCode, which keys the stored GCM registration ID; a
	        // missing package becomes a RuntimeException.
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}	
	
}
