// Stand-in for MSAL and Microsoft's sign-in service (not rebuilt here): only what MsalMethodHandler calls.
package com.microsoft.identity.client;

import android.app.Activity;
import java.util.List;

public class AcquireTokenParameters {
    Activity activity;
    String authority;
    List<String> scopes;
    IAccount account;
    AuthenticationCallback callback;

    public static class Builder {
        private final AcquireTokenParameters parameters = new AcquireTokenParameters();

        public Builder startAuthorizationFromActivity(Activity activity) {
            parameters.activity = activity;
            return this;
        }

        public Builder fromAuthority(String authority) {
            parameters.authority = authority;
            return this;
        }

        public Builder withScopes(List<String> scopes) {
            parameters.scopes = scopes;
            return this;
        }

        /** The stand-in's sign-in always shows itself, so the prompt changes nothing. */
        public Builder withPrompt(Prompt prompt) {
            return this;
        }

        public Builder forAccount(IAccount account) {
            parameters.account = account;
            return this;
        }

        public Builder withCallback(AuthenticationCallback callback) {
            parameters.callback = callback;
            return this;
        }

        /**
         * Returns the builder's own object, so later builder calls change it; MSAL's build makes a
         * new AcquireTokenParameters on each call.
         */
        public AcquireTokenParameters build() {
            return parameters;
        }
    }
}
