// Stand-in for Google Play services (a sign-in service is not rebuilt here): the One Tap client for an activity or a context.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.content.Context;

public class Identity {
    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }

    public static SignInClient getSignInClient(Context context) {
        return new SignInClient(context);
    }
}
