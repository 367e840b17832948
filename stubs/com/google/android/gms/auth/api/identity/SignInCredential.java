// Stand-in for Google Play services (a sign-in service is not rebuilt here): the signed-in credential (G0 id, C0 display
// name, F0 id token).
package com.google.android.gms.auth.api.identity;

public class SignInCredential {
    private final String id;
    private final String displayName;
    private final String idToken;

    public SignInCredential(String id, String displayName, String idToken) {
        this.id = id;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    public String G0() {
        return id;
    }

    public String C0() {
        return displayName;
    }

    public String F0() {
        return idToken;
    }
}
