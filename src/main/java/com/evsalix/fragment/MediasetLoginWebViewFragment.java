/*
 * Shows a login page in a web view and turns the page's JavaScript report into a stored session.
 * Cookies are cleared first, and two bridge objects let the page call back under either name.
 * parametersReceived then fetches the user's data with the returned token. The result goes to the
 * hosting activity through loginCompleted or loginFailed, using the callback reference held
 * between onAttach and onDetach.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.evsalix.MediasetRestClient;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.model.MediasetResponse;
import com.evsalix.model.SessionManager;
import com.evsalix.model.User;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.rest.RestService;

@EFragment(R.layout.fragment_webview)
public class MediasetLoginWebViewFragment extends WebViewFragment implements BridgeLauncher.BridgeLauncherDelegate
{
	@Bean
	SessionManager sessionManager;
	
	@RestService
	MediasetRestClient mediasetRestClient;

	public interface MediasetLoginWebViewFragmentCallbacks
	{
		public void loginCompleted(String token);

		public void loginFailed();
	}

	MediasetLoginWebViewFragmentCallbacks mCallbacks;

	@AfterViews
	@Override
	public void afterViews()
	{
		// Cookies are wiped before the superclass setup runs, so no earlier session's cookies
		// remain for the login page.
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		super.afterViews();
		
		BridgeLauncher secondScreenLauncher = new BridgeLauncher();
		secondScreenLauncher.setDelegate(this);
		// Both names report to this fragment's parametersReceived, so the page may use either
		// interface name.
		mWebView.addJavascriptInterface(secondScreenLauncher, "SecondScreenInterface");

		BridgeLauncher mediasetLauncher = new BridgeLauncher();
		mediasetLauncher.setDelegate(this);
		mWebView.addJavascriptInterface(mediasetLauncher, "MediasetJavaScriptInterface");
	}

	@Override
	public void parametersReceived(HashMap<String, String> parameters)
	{
		// The literal is the receiver so a missing result does not throw; any result other than
		// ok, or a token failing Utils.isValidString, is ignored without calling either callback.
		if ("ok".equalsIgnoreCase(parameters.get("result")))
		{
			if (Utils.isValidString(parameters.get("mediasetToken")))
			{
				String mediasetToken = parameters.get("mediasetToken");
				try
				{
					showProgressDialog();
					MediasetResponse response = mediasetRestClient.getUserData(mediasetToken);
					int errorCode = response.getErrorCode();

					if (errorCode == 0)
					{
						// The session keeps the email and password from the server response, not
						// the token; the token only goes to loginCompleted.
						User user = new User();
						user.setEmail(response.getEmail());
						user.setPassword(response.getPassword());

						sessionManager.setUser(user);
						sessionManager.setPassword(response.getPassword());

						dismissProgressDialog();
						if (mCallbacks != null)
							mCallbacks.loginCompleted(mediasetToken);
					}
					else
					{
						handleMediasetError(errorCode);

						if (mCallbacks != null)
							mCallbacks.loginFailed();
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					dismissProgressDialog();
					if (mCallbacks != null)
						mCallbacks.loginFailed();
				}
			}
		}
	}

	// Fragment Callbacks Implementation
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		try
		{
			mCallbacks = (MediasetLoginWebViewFragmentCallbacks) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException("Activity must implement MediasetLoginWebViewFragmentCallbacks.");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Drop the reference to the detached activity.
		mCallbacks = null;
	}
}
