// Stand-in for Google Play services (a sign-in service is not rebuilt here): a signed-in account (J0 id, K0 id token, E0 display name).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String displayName;

    public GoogleSignInAccount(String id, String idToken, String displayName) {
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
    }

    public String J0() {
        return id;
    }

    public String K0() {
        return idToken;
    }

    public String E0() {
        return displayName;
    }
}
