// Stand-in for the Facebook SDK (a sign-in service is not rebuilt here): the signed-in user's profile, known
// when the login's answer carried the user's name.
package com.facebook;

public class Profile {
    private static Profile current;
    private static String pendingName;
    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        current = profile;
    }

    /** Fills the current profile from what the last login answered, when there is a token. */
    public static synchronized void fetchProfileForCurrentAccessToken() {
        if (AccessToken.getCurrentAccessToken() != null && pendingName != null) {
            current = new Profile(pendingName);
        }
    }

    public static synchronized void setPendingName(String name) {
        pendingName = name;
    }

    public String getName() {
        return name;
    }
}
