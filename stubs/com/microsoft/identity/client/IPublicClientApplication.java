// Stand-in for MSAL and Microsoft's sign-in service (not rebuilt here): only what MsalMethodHandler calls.
package com.microsoft.identity.client;

import android.app.Activity;
import com.microsoft.identity.client.exception.MsalException;
import java.util.List;

/**
 * Holds only the token calls served here; MSAL's interface also has getConfiguration and
 * isSharedDevice.
 */
public interface IPublicClientApplication {
    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);

    void acquireToken(AcquireTokenParameters parameters);

    void acquireTokenSilentAsync(String[] scopes, IAccount account, String authority, AuthenticationCallback callback);

    interface LoadAccountsCallback {
        void onTaskCompleted(List<IAccount> accounts);

        void onError(MsalException exception);
    }

    interface IMultipleAccountApplicationCreatedListener {
        void onCreated(IMultipleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
