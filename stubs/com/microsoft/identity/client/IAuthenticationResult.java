// Stand-in for MSAL and Microsoft's sign-in service (not rebuilt here): only what MsalMethodHandler calls.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    IAccount getAccount();
}
