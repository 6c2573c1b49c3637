// Plain stand-in of the UserVoice support service, written for this project: the service and its
// SDK can't be had here, so launchContactUs only shows a Toast naming the configured site.
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.widget.Toast;

public final class UserVoice {

    private static Config config;

    private UserVoice() {
    }

    public static void init(Config config, Context context) {
        UserVoice.config = config;
    }

    public static void launchContactUs(Context context) {
        if (config == null) {
            throw new IllegalStateException("UserVoice.init(Config, Context) was not called");
        }
        Toast.makeText(context, "Modulo di contatto non disponibile qui (" + config.getSite() + ")",
                Toast.LENGTH_LONG).show();
    }
}
