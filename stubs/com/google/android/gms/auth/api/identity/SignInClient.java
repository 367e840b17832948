// Stand-in for Google Play services (a sign-in service is not rebuilt here): One Tap sign-in. beginSignIn fails where
// Play services are missing; otherwise it answers the pending intent of Play services' sign-in
// screen, whose answer comes back to the app's onActivityResult and is read by
// getSignInCredentialFromIntent: RESULT extras EXTRA_ID, EXTRA_NAME and EXTRA_TOKEN, or EXTRA_STATUS with
// a status code; no data is a cancel.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class SignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.identity.BEGIN_SIGN_IN";
    public static final String EXTRA_CLIENT_ID = "serverClientId";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "displayName";
    public static final String EXTRA_TOKEN = "idToken";
    public static final String EXTRA_STATUS = "status";
    private final Context context;

    SignInClient(Context context) {
        this.context = context;
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return Task.failure(new ApiException(CommonStatusCodes.API_NOT_CONNECTED, "Google Play services are missing"));
        }
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(GoogleApiAvailability.GMS_PACKAGE)
                .putExtra(EXTRA_CLIENT_ID, request.idTokenOptions.serverClientId);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return Task.success(new BeginSignInResult(pending));
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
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
