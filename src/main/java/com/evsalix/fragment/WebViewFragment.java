/*
 * Shows a web page in a WebView with JavaScript enabled. A progress dialog appears at each page
 * start and is dismissed on finish or error, and the page title goes to the host through
 * WebViewFragmentCallbacks. When a fallback URL is set, checkUrl first requests the main URL on a
 * background thread and loads the fallback only if the status is from 400 to 599. Without a
 * fallback the main URL loads directly, and with neither URL nothing is loaded. Both setters must
 * be called before afterViews.
 */
package com.evsalix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsalix.R;
import com.evsalix.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("SetJavaScriptEnabled")
@EFragment(R.layout.fragment_webview)
public class WebViewFragment extends DSFragment
{

    String mWebUrl = null;
    /**
     * Used only when checkUrl finds an error status for mWebUrl.
     */
    String mFallbackUrl = null;

    @ViewById(R.id.web_view)
    WebView mWebView;

    /**
     * The host from onAttach, null after onDetach, so the title is only passed on while attached.
     */
    WebViewFragmentCallbacks mCallbacks;

    @AfterViews
    public void afterViews()
    {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Fires for every page the WebView starts, not only the first.
                showProgressDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // The result is not used; the call below reads the title again.
                mWebView.getTitle();

                if (mCallbacks != null)
                {
                    mCallbacks.setPageTitle(mWebView.getTitle());
                }

                dismissProgressDialog();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                dismissProgressDialog();
            }
        });

        // A set fallback sends the choice through the background status check; otherwise the main
        // URL loads at once.
        if (Utils.isValidString(mFallbackUrl))
            checkUrl();
        else if (Utils.isValidString(mWebUrl))
            loadUrl(mWebUrl);
    }

    @Background
    void checkUrl()
    {
        // With no valid main URL nothing loads, even if a fallback is set.
        if (!Utils.isValidString(mWebUrl))
            return;

        HttpGet httpRequest = new HttpGet(mWebUrl);
        HttpClient httpclient = new DefaultHttpClient();
        try
        {
            HttpResponse response = httpclient.execute(httpRequest);
            int status = response.getStatusLine().getStatusCode();
            // Only the status line is used; the connection is shut down without reading the body.
            httpclient.getConnectionManager().shutdown();
            // For example, a 404 or a 503 loads the fallback, while a 200 or any 3xx status loads
            // the main URL.
            if (status >= 400 && status < 600)
            {

                // mFallbackUrl is read again on the background thread; if it no longer passes, the
                // main URL is loaded.
                if (Utils.isValidString(mFallbackUrl))
                {
                    loadUrl(mFallbackUrl);
                } else
                {
                    loadUrl(mWebUrl);
                }

            } else
            {
                loadUrl(mWebUrl);
            }
        } catch (Exception e)
        {
            // When the request fails, the WebView is still given the main URL to try.
            e.printStackTrace();
            loadUrl(mWebUrl);
        }
    }

    @UiThread
    void loadUrl(String webUrl)
    {
        // Runs on the UI thread because checkUrl calls it from a background thread and the WebView
        // must be used from the UI thread.
        mWebView.loadUrl(webUrl);
    }

    public void setWebUrl(String webUrl)
    {
        mWebUrl = webUrl;
    }

    public void setFallbackUrl(String fallbackUrl)
    {
        mFallbackUrl = fallbackUrl;
    }

    // /////////////////////////////////////////
    // Activity attaching & detaching
    // /////////////////////////////////////////

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host that does not implement WebViewFragmentCallbacks fails here with a message
            // naming the interface.
            mCallbacks = (WebViewFragmentCallbacks) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException("Activity must implement WebViewFragmentCallbacks.");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mCallbacks = null;
    }

    // /////////////////////////////////////////
    // Public interface implemented by the host Activity

    public interface WebViewFragmentCallbacks
    {
        /**
         * Called after each page finishes loading, with the title the WebView reports.
         */
        public void setPageTitle(String title);
    }

}
