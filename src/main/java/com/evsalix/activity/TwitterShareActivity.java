/*
 * Lets the user post a message, with an optional image, to Twitter, and closes when the post
 * succeeds. shareToTwitter stores the message and image in fields, then either posts at once when
 * the handler has an access token or starts authorization. The login listener posts on completion.
 * PostTwittTask reads those same fields on a background thread and maps the outcome to "success",
 * "fail" or an error string. Only "success" finishes the activity and reports to the delegate.
 * Browser login returns through onNewIntent, which hands the callback URI to the fragment.
 */
package com.evsalix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.evsalix.Const;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.fragment.TwitterShareFragment;
import com.evsalix.fragment.TwitterShareFragment_;
import com.evsalix.model.SessionManager;
import com.evsalix.social.Twitter_Handler;

import java.io.File;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

@EActivity
public class TwitterShareActivity extends DSActivity implements TwitterShareFragment.TwitterShareFragmentCallbacks {

	@Bean
	SessionManager sessionManager;

	TwitterShareFragment_ mFragment = null;
	/**
	 * Taken from the static DSShareActivity.instance in onCreate; it may be null, so
	 * shareCompleted checks it before notifying.
	 */
	TwitterShareActivityDelegate mDelegate = null;

	/**
	 * The message and image are kept here so a post started after an intervening login still has
	 * them; doInBackground reads these fields, not its arguments.
	 */
	private String twitt_msg;

	private File image_path;

	// Twitt Integration

	private Twitter_Handler mTwitter = null;
	/**
	 * Listens for login results: completion starts the post, and an error shows the failure alert
	 * and resets the handler's token.
	 */
	private final Twitter_Handler.TwDialogListener mTwLoginDialogListener = new Twitter_Handler.TwDialogListener() {

		@Override
		public void onError(String value) {
			// The alert and the token reset are wrapped in runOnUiThread, so they run on the UI
			// thread whichever thread reports the error.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlert(null, getString(R.string.stories_share_twitter_failed));
					mTwitter.resetAccessToken();
				}
			});
		}

		@Override
		public void onComplete(String value) {
			showTwittDialog();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDelegate = DSShareActivity.instance;

		setSlidingMenuEnable(false);

		setActionBarTitle(getString(R.string.share_twitter_activity_title));
		setActionBarColor("#FFFFFF");
		setActionBarTitleColor("#333333");

		// All three share extras are optional; with no extras the fragment is set without an
		// image, message or URL.
		mFragment = new TwitterShareFragment_();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mFragment.setShareImage(bundle.getString("shareImage"));
			mFragment.setShareMessage(bundle.getString("shareMessage"));
			mFragment.setShareUrl(bundle.getString("shareUrl"));
		}

		setFragment(mFragment);

		// The handler is created here, so shareToTwitter depends on onCreate having run.
		mTwitter = new Twitter_Handler(this, Const.TW_CONSUMER_KEY, Const.TW_CONSUMER_SECRET);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// Only URIs with the app's OAuth share callback prefix are forwarded; any other intent
		// data is ignored.
		if (uri != null && uri.toString().startsWith("evsalix://t4joauthShare")) {
			if (mFragment != null)
				mFragment.twitterAuthorizationCallback(uri);
		}
	}

	@Override
	public void showTwitterLogin(String twitterUrl) {
		if (Utils.isValidString(twitterUrl)) {
			Intent twitterLogin = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
			// NO_HISTORY keeps the login page off the back stack once the user returns to the app.
			twitterLogin.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			twitterLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			twitterLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(twitterLogin);
		}
	}

	@Override
	public void shareCompleted(boolean success) {
		// The activity is finished first, then the delegate gets the result.
		finish();
		if (mDelegate != null) {
			mDelegate.twitterShareCompleted(success);
		}
	}

	@Override
	public void shareToTwitter(String msg, File image) {

		twitt_msg = msg;
		image_path = image;
		// The listener is set on every share, so a login started here always ends in
		// showTwittDialog or the failure alert.
		mTwitter.setListener(mTwLoginDialogListener);

		if (mTwitter.hasAccessToken()) {
			showTwittDialog();
		} else {
			mTwitter.authorize();
		}
	}

	private void showTwittDialog() {

		new PostTwittTask().execute(twitt_msg);
	}

	/*
	 * Uploads the picture & Text to twitter
	 */
	public String Share_Pic_Text_Twitter(File image_path, final String message, Twitter twt) throws Exception {
		String Status = "";

		try {

			StatusUpdate st = new StatusUpdate(message);
			// A null image sends a text-only status.
			if (image_path != null)
				st.setMedia(image_path);
			twt.updateStatus(st);

			// This method runs inside doInBackground, so the alerts are posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlert(null, getString(R.string.stories_share_twitter_completed));
				}
			});

			Status = "success";

		}

		catch (TwitterException e) {
			// Only TwitterException is caught here and reported as "fail"; other exceptions
			// propagate to doInBackground.
			Status = "fail";
			Log.v("log_tag", "Pic Upload error" + e);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlert(null, getString(R.string.stories_share_twitter_failed));
				}
			});
		}

		return Status;
	}

	class PostTwittTask extends AsyncTask<String, Void, String> {
		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(TwitterShareActivity.this);
			pDialog.setMessage(getString(R.string.stories_share_in_progress));
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... twit) {
			String st = null;

			try {
				// Posts through the static Twitter_Handler.twitterObj, which must already be
				// authorized by this point.
				st = Share_Pic_Text_Twitter(image_path, twitt_msg, Twitter_Handler.twitterObj);

			} catch (Exception e) {
				// An exception whose message contains "duplicate" becomes the duplicate-message
				// string; any other exception becomes the generic failure string.
				if (e.getMessage().toString().contains("duplicate")) {
					st = getString(R.string.stories_share_twitter_duplicate_message_error);
				} else {
					e.printStackTrace();
					st = getString(R.string.stories_share_twitter_failed);
				}
			}
			return st;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pDialog.dismiss();

			// Only "success" closes the activity and reports to the delegate. Any other result,
			// including "fail" or the error strings, leaves it open.
			if (result != null && result.equals("success")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						shareCompleted(true);
					}
				});
			}
		}
	}

	/**
	 * Implemented by the activity that started the share, and told the outcome through
	 * shareCompleted.
	 */
	public interface TwitterShareActivityDelegate {
		void twitterShareCompleted(boolean success);
	}
}
