// Stand-in for the Facebook SDK (a sign-in service is not rebuilt here): the signed-in token, set when a
// login's answer comes back through CallbackManager.onActivityResult.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;
    private final long expires;

    public AccessToken(String token, String userId, long expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
