// Plain stand-in of the Google Cloud Messaging push service, written for this project: the service
// can't be had here, so register makes a registration id locally (no network) and no push arrives.
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object each call, where the real getInstance returns one shared instance.
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** A registration id made from the app's package, the device's id and the sender ids. */
    public String register(String... senderIds) throws IOException {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "standin:" + context.getPackageName() + ":" + deviceId + ":" + TextUtils.join(",", senderIds);
    }
}
