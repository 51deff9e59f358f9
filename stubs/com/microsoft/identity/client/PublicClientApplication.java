// Stand-in for MSAL and Microsoft's sign-in service (not rebuilt here): only what MsalMethodHandler calls. It reads
// the config file, keeps its signed-in accounts in memory and signs the stand-in's user in at once at the authority
// asked for, with the account given as login_hint, and hands out access tokens for an hour; a sign-in started from a
// finishing activity is cancelled.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.identity.client.exception.MsalException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    private final String clientId;
    private final String defaultAuthority;
    private final Map<String, IAccount> accounts = new LinkedHashMap<>();

    private PublicClientApplication(String clientId, String defaultAuthority) {
        this.clientId = clientId;
        this.defaultAuthority = defaultAuthority;
    }

    /**
     * Reads the file and calls the listener before returning; MSAL does this work in the
     * background and calls back later.
     */
    public static void createMultipleAccountPublicClientApplication(Context context, File configFile,
            IMultipleAccountApplicationCreatedListener listener) {
        PublicClientApplication application;
        try {
            JsonObject config = JsonParser.parseString(Files.readString(configFile.toPath())).getAsJsonObject();
            JsonObject authority = null;
            for (JsonElement entry : config.getAsJsonArray("authorities")) {
                JsonElement isDefault = entry.getAsJsonObject().get("default");
                if (authority == null || isDefault != null && isDefault.getAsBoolean()) {
                    authority = entry.getAsJsonObject();
                }
            }
            application = new PublicClientApplication(config.get("client_id").getAsString(),
                    authority.get("authority_url").getAsString());
        } catch (IOException | RuntimeException e) {
            listener.onError(new MsalException("invalid_configuration",
                    "Not an MSAL config with client_id and an authority_url: " + e));
            return;
        }
        listener.onCreated(application);
    }

    @Override
    public void getAccounts(LoadAccountsCallback callback) {
        callback.onTaskCompleted(new ArrayList<>(accounts.values()));
    }

    @Override
    public void getAccount(String identifier, GetAccountCallback callback) {
        // Matches only the id key; MSAL's getAccount also accepts a local account id or a username
        // as the identifier.
        callback.onTaskCompleted(accounts.get(identifier));
    }

    @Override
    public void removeAccount(IAccount account, RemoveAccountCallback callback) {
        accounts.remove(account.getId());
        callback.onRemoved();
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        signIn(activity, defaultAuthority, Arrays.asList(scopes), null, callback);
    }

    @Override
    public void acquireToken(AcquireTokenParameters parameters) {
        signIn(parameters.activity, parameters.authority, parameters.scopes, parameters.account, parameters.callback);
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, IAccount account, String authority,
            AuthenticationCallback callback) {
        // The authority argument is ignored and only the account id decides; MSAL sends its silent
        // request to that authority.
        IAccount signedIn = accounts.get(account.getId());
        if (signedIn == null) {
            callback.onError(new MsalException("no_account_found", "Not signed in: " + account.getId()));
        } else {
            callback.onSuccess(result(signedIn, Arrays.asList(scopes)));
        }
    }

    private void signIn(Activity activity, String authority, List<String> scopes, IAccount forAccount,
            AuthenticationCallback callback) {
        if (activity.isFinishing()) {
            callback.onCancel();
            return;
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("aud", clientId);
        claims.put("iss", authority);
        claims.put("scp", scopes);
        if (forAccount != null) {
            claims.put("login_hint", forAccount.getUsername());
        }
        Account account = new Account(authority, "user@" + URI.create(authority).getHost(), claims);
        accounts.put(account.getId(), account);
        callback.onSuccess(result(account, scopes));
    }

    /** An unsigned JWT of the claims. */
    private static String jwt(Map<String, ?> claims) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // MSAL's tokens come signed by the sign-in service; these carry alg none and an empty
        // signature.
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(new Gson().toJson(claims).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** A sign-in's result: the account and an access token for the scopes, an unsigned JWT good for an hour. */
    private IAuthenticationResult result(IAccount account, List<String> scopes) {
        Date expiresOn = new Date(System.currentTimeMillis() + 3600_000);
        return new Result(account, jwt(Map.of("aud", clientId, "sub", account.getId(), "scp", String.join(" ", scopes),
                "exp", expiresOn.getTime() / 1000)), account.getTenantId(), scopes.toArray(new String[0]), expiresOn);
    }

    private record Result(IAccount getAccount, String getAccessToken, String getTenantId, String[] getScope,
            Date getExpiresOn) implements IAuthenticationResult {
    }

    private record Account(String getAuthority, String getUsername, Map<String, ?> getClaims) implements IAccount {
        /** As B2C gives it: object id, then the policy lower-cased, then the tenant: oid-policy.tenant. */
        @Override
        public String getId() {
            return UUID.nameUUIDFromBytes(getUsername.getBytes(StandardCharsets.UTF_8)) + "-"
                    + new File(URI.create(getAuthority).getPath()).getName().toLowerCase() + "." + getTenantId();
        }

        @Override
        public String getTenantId() {
            // The authority's host serves as tenant id here; MSAL gives the tenant's own id.
            return URI.create(getAuthority).getHost();
        }

        @Override
        public String getIdToken() {
            return jwt(getClaims);
        }
    }
}
