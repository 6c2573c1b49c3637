/*
 * Receives JSON from JavaScript in a WebView through two @JavascriptInterface entry points, both
 * routed to parseParams. That method parses the text into a string map with Gson and hands the map
 * to the delegate if one is set.
 */
package com.evsalix.fragment;

import android.webkit.JavascriptInterface;

import com.evsalix.Utils;
import com.google.gson.Gson;

import java.util.HashMap;

class BridgeLauncher {

    public interface BridgeLauncherDelegate {
        void parametersReceived(HashMap<String, String> params);
    }

    BridgeLauncherDelegate delegate;

    @JavascriptInterface
    public void setParams(String json) {

        parseParams(json);
    }

    @JavascriptInterface
    public void set_mediaset_session(String json) {

        parseParams(json);
    }

    public void parseParams(String json) {

        // Strings rejected by Utils.isValidString are dropped without calling the delegate.
        if (Utils.isValidString(json)) {

            Gson gson = new Gson();
            HashMap<String, String> paramsHash = new HashMap<String, String>();
            HashMap<String, String> result = gson.fromJson(json, paramsHash.getClass());
            if (delegate != null) {
                delegate.parametersReceived(result);
            }
        }

    }

    public void setDelegate(BridgeLauncherDelegate delegate) {
        this.delegate = delegate;
    }
}
