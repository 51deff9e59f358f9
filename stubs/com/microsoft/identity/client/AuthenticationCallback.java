// Stand-in for MSAL and Microsoft's sign-in service (not rebuilt here): only what MsalMethodHandler calls.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
