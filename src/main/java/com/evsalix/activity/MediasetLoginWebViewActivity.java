/*
 * Runs sign-in through a web page: the "type" extra chooses a native, facebook or twitter login
 * path, that path with its token query parameters is appended to the host from the "evsalix.host"
 * system property, and the result is loaded in a web view fragment. When the fragment reports a
 * valid session, the main screen receives it with the provider name and any "uriInfo" extra; a
 * failed login or a back press logs the session manager out and leaves this screen.
 */
package com.evsalix.activity;

import android.content.Intent;
import android.os.Bundle;

import com.evsalix.Utils;
import com.evsalix.fragment.MediasetLoginWebViewFragment;
import com.evsalix.fragment.MediasetLoginWebViewFragment_;
import com.evsalix.fragment.WebViewFragment;
import com.evsalix.model.SessionManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity
public class MediasetLoginWebViewActivity extends DSActivity implements WebViewFragment.WebViewFragmentCallbacks, MediasetLoginWebViewFragment.MediasetLoginWebViewFragmentCallbacks
{
    /**
     * Overwritten in onCreate by the extra, which may set it to null.
     */
    String type = "native";
    String fbToken;
    String fbAppId;
    String twToken;
    String twTokenSecret;
    String twApiKey;

    @Bean
    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The page fills the screen with no action bar, and the drawer is turned off.
        hideActionBar();
        setSlidingMenuEnable(false);
        type = getIntent().getStringExtra("type");
        fbToken = getIntent().getStringExtra("fbToken");
        fbAppId = getIntent().getStringExtra("fbAppId");
        twToken = getIntent().getStringExtra("twToken");
        twTokenSecret = getIntent().getStringExtra("twTokenSecret");
        twApiKey = getIntent().getStringExtra("twApiKey");

        MediasetLoginWebViewFragment_ fragment = new MediasetLoginWebViewFragment_();
        String webUrl = "";

        // A null or unknown type matches no branch, leaving webUrl empty so only the host itself
        // is loaded.
        if ("native".equalsIgnoreCase(type))
        {
            webUrl = "/Customer/mediasetConnect/access.jsp?srvc=&portal=newmobile&os=android";
        }
        else if ("facebook".equalsIgnoreCase(type))
        {
            webUrl = "/Customer/facebookConnect/accessWithToken2.jsp?srvc=&portal=newmobile&os=android&fbToken=" + fbToken + "&api_key=" + fbAppId;
        }
        else if ("twitter".equalsIgnoreCase(type))
        {
            webUrl = "/Customer/twitterConnect/accessWithToken2.jsp?srvc=&portal=newmobile&os=android&twToken=" + twToken + "&twTokenSecret=" + twTokenSecret + "&api_key=" + twApiKey;
        }

        fragment.setWebUrl(System.getProperty("evsalix.host", "https://login.mediaset.example") + webUrl);
        setFragment(fragment);
    }

    @Override
    public void loginCompleted(String mediasetSession)
    {
        // A session failing Utils.isValidString is ignored and the page stays open.
        if (Utils.isValidString(mediasetSession))
        {
            Intent intent = new Intent(MediasetLoginWebViewActivity.this, MainActivity_.class);
            intent.putExtra("provider", "mediaset");
            intent.putExtra("mediasetToken", mediasetSession);
            // A link met before this page goes on to MainActivity, as it does after SignUpActivity.
            intent.putExtra("uriInfo", getIntent().getSerializableExtra("uriInfo"));
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Logs out before leaving, so no partial login remains after the user backs out.
        sessionManager.logout();
        super.onBackPressed();
    }

    @Override
    public void loginFailed()
    {
        // Closes without starting another screen, returning to whichever screen launched this one.
        sessionManager.logout();
        finish();
    }

    @Override
    public void setPageTitle(String pageTitle)
    {
        // Titles reported by the web view go to the action bar text, which onCreate hid on this
        // screen.
        setActionBarTitle(pageTitle);
    }
}
