// Stand-in for MSAL and Microsoft's sign-in service (not rebuilt here): only what MsalMethodHandler calls.
package com.microsoft.identity.client;

import java.util.Date;

public interface IAuthenticationResult {
    IAccount getAccount();

    String getAccessToken();

    String getTenantId();

    String[] getScope();

    Date getExpiresOn();
}
