// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (there is no push service here).
package com.google.android.gms.gcm;

/**
 * Only the scope that InstanceID.getToken is asked for.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
