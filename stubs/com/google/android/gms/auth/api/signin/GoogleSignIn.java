// Stand-in for Google Play services (a sign-in service is not rebuilt here): the account signed in on the phone; this
// machine has none.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public class GoogleSignIn {
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }
}
