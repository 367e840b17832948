// Stand-in for Google Play services (a sign-in service is not rebuilt here): One Tap sign-in. startSignIn fails where
// Play services are missing; otherwise it answers the pending intent of Play services' sign-in
// screen, whose answer comes back to the app's onActivityResult and is read by
// credentialFromIntent: RESULT extras EXTRA_ID, EXTRA_NAME and EXTRA_TOKEN, or EXTRA_STATUS with
// a status code; no data is a cancel.
package identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

import tasks.ResultTask;

public class OneTapSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.identity.BEGIN_SIGN_IN";
    public static final String EXTRA_CLIENT_ID = "serverClientId";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "displayName";
    public static final String EXTRA_TOKEN = "idToken";
    public static final String EXTRA_STATUS = "status";
    private final Context context;

    OneTapSignInClient(Context context) {
        this.context = context;
    }

    public ResultTask<BeginSignInResult> startSignIn(BeginSignInRequest request) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return ResultTask.failure(new ApiException(CommonStatusCodes.API_NOT_CONNECTED, "Google Play services are missing"));
        }
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(GoogleApiAvailability.GMS_PACKAGE)
                .putExtra(EXTRA_CLIENT_ID, request.idTokenOptions.serverClientId);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return ResultTask.success(new BeginSignInResult(pending));
    }

    public SignInCredential credentialFromIntent(Intent data) throws ApiException {
        if (data == null) {
            throw new ApiException(CommonStatusCodes.CANCELED, "canceled");
        }
        int status = data.getIntExtra(EXTRA_STATUS, CommonStatusCodes.SUCCESS);
        if (status != CommonStatusCodes.SUCCESS) {
            throw new ApiException(status, "sign-in failed");
        }
        return new SignInCredential(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_TOKEN));
    }

    public void signOut() {
    }
}
