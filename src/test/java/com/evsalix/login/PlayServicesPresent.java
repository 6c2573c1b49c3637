/*
 * Replaces the Play services availability check in every test through Robolectric's shadow
 * mechanism; the static present flag chooses between SUCCESS and SERVICE_MISSING.
 */
package com.evsalix.login;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in of the device's Play services, for every test (robolectric.properties, so that
 * all share one sandbox): missing, as on Robolectric's device, unless a test puts them there.
 */
@Implements(GooglePlayServicesUtil.class)
public class PlayServicesPresent {

    public static boolean present;

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        return present ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
