// Stand-in for Google Play services (a sign-in service is not rebuilt here).
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int API_NOT_CONNECTED = 17;
    public static final int NETWORK_ERROR = 7;
    public static final int CANCELED = 16;
}
