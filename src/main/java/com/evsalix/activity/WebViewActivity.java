/*
 * Hosts a web page fragment and configures it, together with the action bar, from intent extras. A
 * fixed actionBarTitle extra takes priority over page titles that the fragment reports later
 * through setPageTitle.
 */
package com.evsalix.activity;

import android.os.Bundle;

import com.evsalix.Utils;
import com.evsalix.fragment.WebViewFragment;
import com.evsalix.fragment.WebViewFragment_;

import org.androidannotations.annotations.EActivity;

@EActivity
/**
 *  WebViewFragment is used to load any URL
 *  The host activity must implements WebViewFragmentCallbacks
 */
public class WebViewActivity extends DSActivity implements WebViewFragment.WebViewFragmentCallbacks {

	/**
	 * Null unless a valid actionBarTitle extra was given; setPageTitle tests it to decide whether
	 * a page title may replace the action bar title.
	 */
	String mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSlidingMenuEnable(false);

		WebViewFragment_ fragment = new WebViewFragment_();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (Utils.isValidString(bundle.getString("webUrl"))) {
				fragment.setWebUrl(bundle.getString("webUrl"));
			} else {
				// finish() only requests closing, so the remaining extras are still applied and
				// the fragment is still set.
				finish();
			}

			if (Utils.isValidString(bundle.getString("fallbackUrl"))) {
				fragment.setFallbackUrl(bundle.getString("fallbackUrl"));
			}

			if (Utils.isValidString(bundle.getString("actionBarTitle"))) {
				mTitle = bundle.getString("actionBarTitle");
				setActionBarTitle(mTitle);
			}
			if (Utils.isValidString(bundle.getString("actionBarColor"))) {
				setActionBarColor(bundle.getString("actionBarColor"));
			}
			if (Utils.isValidString(bundle.getString("actionBarTitleColor"))) {
				setActionBarTitleColor(bundle.getString("actionBarTitleColor"));
			}
			// Without the extra, the sliding menu stays disabled, as set above.
			setSlidingMenuEnable(bundle.getBoolean("slidingMenuEnabled", false));
		}
		setFragment(fragment);
	}

	@Override
	public void setPageTitle(String title) {
		if (mTitle == null)
			setActionBarTitle(title);
	}
}
