/*
 * Shows the settings fragment under a white action bar and routes its callbacks to the Twitter
 * page, profile editing, password change and the terms page. It also completes the Twitter profile
 * link. When the authorization redirect URI opens the activity, the verifier from that URI goes to
 * the fragment's getTwitterOAuthAccessToken. Facebook login results are forwarded to the active
 * session in onActivityResult.
 */
package com.evsalix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evsalix.Const;
import com.evsalix.EvsaLixTracker;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.fragment.SettingsFragment;
import com.evsalix.fragment.SettingsFragment_;
import com.facebook.Session;

import java.util.Locale;

import org.androidannotations.annotations.EActivity;

@EActivity
public class SettingsActivity extends DSActivity implements SettingsFragment.SettingsFragmentCallbacks {

    SettingsFragment_ fragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d("SettingsActivity", "onCreate uri:" + getIntent().getData());

        setActionBarColor("#FFFFFF");
        setActionBarTitleColor("#000000");
        setActionBarTitle(getString(R.string.settings_activity_title));

        if (fragment == null)
            fragment = new SettingsFragment_();
        setFragment(fragment);

        Uri uri = getIntent().getData();
        // The Twitter authorization redirect reopens this activity with a URI under this prefix;
        // only its oauth_verifier query parameter is passed on.
        if (uri != null && uri.toString().startsWith("evsalix://t4joauthProfile")) {
            String oauthVerifier = uri.getQueryParameter("oauth_verifier");
            try {
                if (fragment != null)
                    fragment.getTwitterOAuthAccessToken(oauthVerifier);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the Facebook session finish logins started from the settings fragment (whose request
        // code the support library returns with the fragment's index above the low 16 bits).
        Session.getActiveSession().onActivityResult(this, requestCode & 0xffff, resultCode, data);
    }

    @Override
    public void showTwitterInterface(String twitterUrl) {
        // An empty or invalid URL is ignored, and no browser is opened.
        if (Utils.isValidString(twitterUrl))
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl)));
    }

    @Override
    public void showEditProfileInterface() {
        Intent i = new Intent(this, EditProfileActivity_.class);
        startActivity(i);
    }

    @Override
    public void showChangePasswordInterface() {
        Intent i = new Intent(this, ChangePasswordActivity_.class);
        i.putExtra("skipToken", true);
        startActivity(i);
    }

    @Override
    public void showTermsAndConditions() {
        EvsaLixTracker.getInstance().trackShinyStatPageview("Profilo", "Impostazioni", "termini e condizioni");
        Intent intent = new Intent(this, WebViewActivity_.class);
        intent.putExtra("actionBarColor", "#FFFFFF");
        intent.putExtra("actionBarTitleColor", "#333333");
        intent.putExtra("actionBarTitle", getString(R.string.terms_activity_title));
        intent.putExtra("slidingMenuEnabled", false);
        // The terms URL is filled with the device language code, e.g. "it" for an Italian locale;
        // the English version goes along as fallbackUrl for WebViewActivity_.
        intent.putExtra("webUrl", String.format(Const.TERMS_LINK_PUBLICATION, Locale.getDefault().getLanguage()));
        intent.putExtra("fallbackUrl", String.format(Const.TERMS_LINK_PUBLICATION, "en"));
        startActivity(intent);
    }
}
