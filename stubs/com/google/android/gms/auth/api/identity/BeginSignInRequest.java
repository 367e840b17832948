// Stand-in for Google Play services (a sign-in service is not rebuilt here): the sign-in request, under the short
// builder names the app calls (C0 builder, c id-token options, b auto-select, a build).
package com.google.android.gms.auth.api.identity;

public class BeginSignInRequest {
    public final GoogleIdTokenRequestOptions idTokenOptions;
    public final boolean autoSelect;

    BeginSignInRequest(GoogleIdTokenRequestOptions idTokenOptions, boolean autoSelect) {
        this.idTokenOptions = idTokenOptions;
        this.autoSelect = autoSelect;
    }

    public static Builder C0() {
        return new Builder();
    }

    public static class Builder {
        private GoogleIdTokenRequestOptions options;
        private boolean autoSelect;

        public Builder c(GoogleIdTokenRequestOptions options) {
            this.options = options;
            return this;
        }

        public Builder b(boolean autoSelect) {
            this.autoSelect = autoSelect;
            return this;
        }

        public BeginSignInRequest a() {
            return new BeginSignInRequest(options, autoSelect);
        }
    }

    /** ID-token options (C0 builder; g supported, f server client id, c only authorized accounts, b build). */
    public static class GoogleIdTokenRequestOptions {
        public final boolean supported;
        public final String serverClientId;
        public final boolean filterByAuthorizedAccounts;

        GoogleIdTokenRequestOptions(boolean supported, String serverClientId, boolean filter) {
            this.supported = supported;
            this.serverClientId = serverClientId;
            this.filterByAuthorizedAccounts = filter;
        }

        public static Builder C0() {
            return new Builder();
        }

        public static class Builder {
            private boolean supported;
            private String serverClientId;
            private boolean filter;

            public Builder g(boolean supported) {
                this.supported = supported;
                return this;
            }

            public Builder f(String serverClientId) {
                this.serverClientId = serverClientId;
                return this;
            }

            public Builder c(boolean filter) {
                this.filter = filter;
                return this;
            }

            public GoogleIdTokenRequestOptions b() {
                return new GoogleIdTokenRequestOptions(supported, serverClientId, filter);
            }
        }
    }
}
