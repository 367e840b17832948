// Stand-in for Google Play services (a sign-in service is not rebuilt here): the sign-in request and its builder.
package com.google.android.gms.auth.api.identity;

public class BeginSignInRequest {
    /**
     * In this stub the request is read through public fields; Play services exposes it through
     * getters such as getGoogleIdTokenRequestOptions() and isAutoSelectEnabled().
     */
    public final GoogleIdTokenRequestOptions idTokenOptions;
    public final boolean autoSelect;

    BeginSignInRequest(GoogleIdTokenRequestOptions idTokenOptions, boolean autoSelect) {
        this.idTokenOptions = idTokenOptions;
        this.autoSelect = autoSelect;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only ID-token options and auto-select can be set here; the Play services builder also takes
     * password options.
     */
    public static class Builder {
        private GoogleIdTokenRequestOptions options;
        private boolean autoSelect;

        public Builder setGoogleIdTokenRequestOptions(GoogleIdTokenRequestOptions options) {
            this.options = options;
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelect) {
            this.autoSelect = autoSelect;
            return this;
        }

        public BeginSignInRequest build() {
            return new BeginSignInRequest(options, autoSelect);
        }
    }

    /** ID-token options: supported, the server's client id, and only accounts that signed in before. */
    public static class GoogleIdTokenRequestOptions {
        public final boolean supported;
        public final String serverClientId;
        public final boolean filterByAuthorizedAccounts;

        GoogleIdTokenRequestOptions(boolean supported, String serverClientId, boolean filter) {
            this.supported = supported;
            this.serverClientId = serverClientId;
            this.filterByAuthorizedAccounts = filter;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private boolean supported;
            private String serverClientId;
            private boolean filter;

            public Builder setSupported(boolean supported) {
                this.supported = supported;
                return this;
            }

            public Builder setServerClientId(String serverClientId) {
                this.serverClientId = serverClientId;
                return this;
            }

            public Builder setFilterByAuthorizedAccounts(boolean filter) {
                this.filter = filter;
                return this;
            }

            public GoogleIdTokenRequestOptions build() {
                return new GoogleIdTokenRequestOptions(supported, serverClientId, filter);
            }
        }
    }
}
