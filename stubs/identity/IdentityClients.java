// Stand-in for Google Play services (a sign-in service is not rebuilt here): the One Tap client for an activity or a context.
package identity;

import android.app.Activity;
import android.content.Context;

public class IdentityClients {
    public static OneTapSignInClient forActivity(Activity activity) {
        return new OneTapSignInClient(activity);
    }

    public static OneTapSignInClient forContext(Context context) {
        return new OneTapSignInClient(context);
    }
}
