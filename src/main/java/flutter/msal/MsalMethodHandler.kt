/*
 * Serves the plugin's channel calls by driving an MSAL multiple-account client: "init" writes the
 * JSON config to a file and builds the client, and the token, account and sign-out calls then run
 * against it. State shared across calls is the activity supplied by the plugin, the client, and a
 * cached account list that is refreshed after init, after each successful token acquisition and
 * whenever accounts are fetched by authority. Replies go through each call's Result, either
 * directly or later from an MSAL callback, as AuthResult JSON or as an error whose code comes from
 * MsalError. Accounts are tied to an authority by comparing the authority's last path segment with
 * the tail of the account id.
 */
package flutter.msal

import android.app.Activity
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.Prompt
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale

class MsalMethodHandler : MethodChannel.MethodCallHandler {
    /**
     * Set and cleared by the plugin; acquireToken, acquireTokenSilent and initialize reply with
     * INIT_ERROR while it is null.
     */
    var activity: Activity? = null

    /**
     * Null until "init" succeeds; the request paths check it before use, or skip the work through
     * a safe call when it is null.
     */
    private var msalApplication: IMultipleAccountPublicClientApplication? = null
    /**
     * Last account list read from MSAL, null until the first load; the interactive flow picks an
     * account from it and signOut removes exactly these accounts. loadAccountList overwrites it
     * with any result, while an empty fetch in getAccountsByAuthority leaves the previous value in
     * place.
     */
    private var accountList: List<IAccount>? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Local so it closes over call and result, letting the editAccount and deleteUser branches
        // share one implementation.
        fun acquireTokenInteractive() {
            val authority = call.argument<String>("authority")
            val scopes = call.argument<List<String>>("scopes") ?: listOf()
            // Missing scopes fall back to an empty list, but a missing authority or an
            // uninitialized client is rejected before any MSAL work starts.
            if (authority == null || msalApplication == null) {
                MsalError.INVALID_ARGS.let { result.error(it.code.toString(), it.message, it.details) }
                return
            }

            try {
                // Uses the authority's last segment as the policy, e.g. "a/b/policy/" gives
                // "policy"; with no cached match the request runs without a preselected account.
                val accountFromAuthority = findAccountByAuthority(parsePolicy(authority))

                // The builder stays unbuilt so the optional account and the callback can be added
                // before build().
                val parameters = AcquireTokenParameters.Builder()
                        .startAuthorizationFromActivity(activity)
                        .fromAuthority(authority)
                        .withScopes(scopes)
                        .withPrompt(Prompt.WHEN_REQUIRED)
                if (accountFromAuthority != null) {
                    parameters.forAccount(accountFromAuthority)
                }
                // The shared callback sends the reply later, so nothing is answered on this path
                // unless starting the request throws.
                parameters.withCallback(authCallback(result))
                msalApplication!!.acquireToken(parameters.build())
            } catch (e: Exception) {
                result.error(MsalError.MSAL_ERROR.code.toString(), e.message, null)
            }
        }

        try {
            when (call.method) {
                "getPlatformVersion" -> {
                    result.success("Android ${android.os.Build.VERSION.RELEASE}")
                }
                "isInitialized" -> {
                    // No reply is sent for this method
                }
                "getAccount" -> {
                    // Replies with the first account whose policy matches the authority; no match
                    // is still a success reply, carrying successful=false JSON rather than an
                    // error.
                    val authority = call.argument<String>("authority")
                    if (msalApplication == null || authority == null) {
                        // A missing authority is reported with the same INIT_ERROR as an
                        // uninitialized client, with the method name as details.
                        MsalError.INIT_ERROR.let { result.error(it.code.toString(), it.message, "getAccount") }
                        return
                    }
                    getAccountsByAuthority(authority, object : IPublicClientApplication.LoadAccountsCallback {
                        override fun onTaskCompleted(accountList: List<IAccount>?) {
                            if (accountList.isNullOrEmpty()) {
                                result.success(AuthResult(false, null).toJson())
                            } else {
                                result.success(AuthResult(true, AuthPayload(account = AccountInfo(accountList.first()))).toJson())
                            }
                        }

                        override fun onError(exception: MsalException?) {
                            result.error(MsalError.MSAL_ERROR.code.toString(), exception?.message, null)
                        }
                    })
                }
                "signOut" -> {
                    try {
                        // Only exceptions thrown synchronously reach this catch; removal failures
                        // arrive through signOut's callbacks.
                        signOut(result)
                    } catch (e: Exception) {
                        result.error(MsalError.MSAL_ERROR.code.toString(), e.message, null)
                    }
                }
                "editAccount", "deleteUser" -> acquireTokenInteractive()
                "acquireTokenSilent" -> {
                    val scopes = call.argument<List<String>>("scopes")
                    val authority = call.argument<String>("authority")
                    val accountId = call.argument<String>("accountId")
                    // Silent acquisition needs non-empty scopes and an authority; accountId is
                    // optional and only decides how the account is looked up.
                    if (scopes.isNullOrEmpty() || authority == null) {
                        MsalError.INVALID_ARGS.let { result.error(it.code.toString(), it.message, it.details) }
                        return
                    }
                    acquireTokenSilent(result, scopes, authority, accountId)
                }
                "acquireToken" -> {
                    // Unlike the interactive branch, no authority is read here and missing scopes
                    // become an empty array.
                    acquireToken(result, call.argument<List<String>>("scopes") ?: listOf())
                }
                "resetPassword" -> {
                    // No reply is sent for this method
                }
                "init" -> {
                    val config = call.argument<String>("config")
                    // initialize returns Unit, so the elvis branch runs only when config itself is
                    // null.
                    config?.let {
                        initialize(result, it)
                    } ?: MsalError.MISSING_CONFIG.let { result.error(it.code.toString(), it.message, null) }
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // Rethrows unchanged, so any exception not handled inside a branch propagates to the
            // channel code as if uncaught.
            throw e
        }
    }

    //Private Methods
    //region /////////////////////////////////////////////////////////////////////

    /**
     * Helper function to create default authentication callback
     */
    private fun authCallback(result: MethodChannel.Result): AuthenticationCallback {
        // A fresh callback is built for each request and bound to its own Result, so replies from
        // overlapping requests stay with their callers.
        return object : AuthenticationCallback {
            override fun onCancel() {
                // Cancellation is sent as a success reply with successful=false and
                // authCancelled=true, not as an error.
                result.success(AuthResult(false, AuthPayload(authCancelled = true)).toJson())
            }

            override fun onSuccess(authenticationResult: IAuthenticationResult?) {
                // Starts an asynchronous reload of the account cache without waiting for it, so
                // findAccountByAuthority and signOut see the new account only after that load
                // completes.
                loadAccountList(result)
                val msg: String
                if (authenticationResult?.account != null) {
                    val account = AccountInfo(authenticationResult.account)
                    // The id token is read from the account, while the access token, tenant and
                    // scopes come from the result itself.
                    val idToken = authenticationResult.account.idToken
                    msg = AuthResult(true, AuthPayload(account, accessToken = authenticationResult.accessToken,
                            tenantId = authenticationResult.tenantId, scopes = authenticationResult.scope,
                            expiresOn = authenticationResult.expiresOn?.toInstant()?.toString(),
                            idToken = idToken)).toJson()
                } else {
                    msg = AuthResult(false, null).toJson()
                }
                result.success(msg)
            }

            override fun onError(exception: MsalException?) {
                // MSAL's own error code travels as the error details, with the message as the
                // error message.
                result.error(MsalError.MSAL_ERROR.code.toString(), exception?.message, exception?.errorCode)
            }
        }
    }

    private fun findAccountByAuthority(authority: String?): IAccount? {
        // Linear scan returning the first cached account whose parsed policy equals the
        // lower-cased argument; a missing cache, a null argument or no match all give null. The
        // account side is compared as parsed, without lower-casing.
        val accounts = accountList ?: return null
        if (authority != null) {
            for (i in accounts) {
                if (authority.toLowerCase(Locale.getDefault()) == parseAccountPolicy(i)) {
                    android.util.Log.d("MSAL", "return $i")
                    return i
                }
            }
        }
        return null
    }

    private fun parseAccountPolicy(account: IAccount): String? {
        try {
            android.util.Log.d("MSAL", "policy from auth ${account.id.substringBefore('.').split('-').lastOrNull()}")
            // Takes the id up to its first dot and returns the text after the last hyphen, e.g.
            // "uid-policy.tid" gives "policy"; an id with no hyphen yields everything before the
            // dot.
            return account.id.substringBefore('.').split('-').lastOrNull()
        } catch (e: Exception) {
//NOOP
        }
        return null
    }

    private fun parsePolicy(authority: String): String? {
        try {
            // Ignores empty segments, so a trailing slash does not matter: "a/b/policy/" and
            // "a/b/policy" both give "policy"; null only when every segment is empty.
            return authority.split('/').lastOrNull { it.isNotEmpty() }
        } catch (e: Exception) {
//NOOP
        }
        return null
    }

    /**
     *  Retrieve account accordding to authority
     */
    private fun getAccountsByAuthority(authority: String, callback: IPublicClientApplication.LoadAccountsCallback) {
        // If the client is null the callback is never called; callers check the client first for
        // that reason.
        msalApplication?.getAccounts(object : IPublicClientApplication.LoadAccountsCallback {
            override fun onTaskCompleted(accountList: List<IAccount>?) {
                if (accountList.isNullOrEmpty()) {
                    // An empty or null fetch gives the caller an empty list and leaves the cached
                    // accountList unchanged.
                    callback.onTaskCompleted(listOf())
                    return
                }
                this@MsalMethodHandler.accountList = accountList
                val authorityAccounts = arrayListOf<IAccount>()
                // Only the authority side is lower-cased, so an account whose parsed policy has
                // upper-case letters does not match.
                val authorityFilter = parsePolicy(authority)?.toLowerCase(Locale.getDefault())

                this@MsalMethodHandler.accountList!!.forEach { account ->
                    if (parseAccountPolicy(account) == authorityFilter) {
                        authorityAccounts.add(account)
                    }
                }
                // The caller receives only the matching accounts, while the full list has already
                // been stored in accountList.
                callback.onTaskCompleted(authorityAccounts)
            }

            override fun onError(exception: MsalException) {
                // MSAL errors are forwarded unchanged, so each caller chooses its own error reply.
                callback.onError(exception)
            }
        })
    }

    /**
     *  Calls [IPublicClientApplication.acquireToken]
     * @param result: [MethodChannel.Result]
     * @param scopes [List]<[String]>
     */
    private fun acquireToken(result: MethodChannel.Result, scopes: List<String>) {
        if (msalApplication != null && activity != null) {
            // Unlike acquireTokenInteractive, no authority, account or prompt is passed, so MSAL
            // picks them itself.
            msalApplication!!.acquireToken(activity!!,
                    scopes.toTypedArray(),
                    authCallback(result))
        } else {
            MsalError.INIT_ERROR.let { result.error(it.code.toString(), it.message, "handleAcquireToken") }
        }
    }

    /**
     * Calls [IPublicClientApplication.acquireTokenSilentAsync]
     */
    private fun acquireTokenSilent(result: MethodChannel.Result, scopes: List<String>, authority: String,
                                   accountId: String?) {
        // Both the client and the activity must be set, although the silent calls below never use
        // the activity.
        if (msalApplication == null || activity == null) {
            MsalError.INIT_ERROR.let { result.error(it.code.toString(), it.message, "handleAcquireTokenSilent") }
            return
        }

        // Without an accountId the first cached account matching the authority's policy is used;
        // with one, MSAL looks the account up by id.
        if (accountId == null) {
            getAccountsByAuthority(authority, object : IPublicClientApplication.LoadAccountsCallback {

                override fun onTaskCompleted(accountList: List<IAccount>?) {
                    if (accountList == null || accountList.isEmpty()) {
                        // No matching account produces ACCOUNT_NOT_FOUND; there is no fallback to
                        // an interactive prompt.
                        MsalError.ACCOUNT_NOT_FOUND.let { result.error(it.code.toString(), it.message, it.details) }
                    } else {
                        msalApplication?.acquireTokenSilentAsync(scopes.toTypedArray(), accountList.first(), authority,
                                authCallback(result))
                    }
                }

                override fun onError(exception: MsalException) {
                    // Lookup failures go through a fresh authCallback, so they are reported like
                    // token errors, with the MSAL error code as details.
                    authCallback(result).onError(exception)
                }
            })
        } else {
            msalApplication!!.getAccount(accountId, object : IMultipleAccountPublicClientApplication.GetAccountCallback {
                override fun onTaskCompleted(account: IAccount?) {
                    if (account == null) {
                        // An id that MSAL does not know gives the same ACCOUNT_NOT_FOUND error as
                        // the authority path.
                        MsalError.ACCOUNT_NOT_FOUND.let { result.error(it.code.toString(), it.message, it.details) }
                    } else {
                        msalApplication?.acquireTokenSilentAsync(scopes.toTypedArray(), account, authority,
                                authCallback(result))
                    }
                }

                override fun onError(exception: MsalException) {
                    authCallback(result).onError(exception)
                }
            })
        }
    }

    /**
     * Creates [msalApplication] multi-account application
     * @param config [String] JSON config configuration
     */
    private fun initialize(result: MethodChannel.Result, config: String) {
        try {
            // The activity supplies both the files directory and the application context, so init
            // cannot proceed without it.
            if (activity == null) {
                MsalError.INIT_ERROR.let {
                    result.error(it.code.toString(), it.message, "handleInit: _activity is null")
                }
            } else {
                // MSAL is given the configuration as a file, so the JSON string is written to
                // config.json in app-private storage, replacing any earlier one on each init.
                val filePath = File(activity!!.filesDir, "config.json")
                filePath.writeText(config)
                PublicClientApplication.createMultipleAccountPublicClientApplication(
                        activity!!.applicationContext,
                        filePath,
                        object : IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
                            override fun onCreated(application: IMultipleAccountPublicClientApplication) {
                                // The client is stored before replying, so calls that arrive after
                                // the reply can use it; the account cache load is started here but
                                // not awaited.
                                msalApplication = application
                                loadAccountList(result)
                                result.success(AuthResult(true, null).toJson())
                            }

                            override fun onError(exception: MsalException) {
                                // Creation failures report the localized message with the MSAL
                                // error code as details.
                                result.error(MsalError.MSAL_ERROR.code.toString(), exception.localizedMessage,
                                        exception.errorCode)
                            }
                        })
            }
        } catch (e: Exception) {
            // Synchronous failures such as the config write are reported with the cause's text as
            // details.
            result.error(MsalError.MSAL_ERROR.code.toString(), e.message, e.cause?.toString())
        }
    }

    /**
     * Retrieves all [IAccount] that are stored in the application token cache
     * @param result : [MethodChannel.Result]
     */
    private fun loadAccountList(result: MethodChannel.Result) {
        // Replaces accountList with whatever MSAL returns; with a null client this does nothing,
        // and a failed load is reported on the given Result.
        msalApplication?.getAccounts(object : IPublicClientApplication.LoadAccountsCallback {

            override fun onTaskCompleted(accounts: List<IAccount>) {
                accountList = accounts
            }

            override fun onError(exception: MsalException) {
                result.error(MsalError.MSAL_ERROR.code.toString(), exception.message, exception.errorCode)
            }
        })
    }

    private fun signOut(result: MethodChannel.Result) {
        // Counts completed removals against the cached list's size; for 3 accounts the success
        // reply goes out only on the third onRemoved.
        var accountsRemoved = 0
        var failed = false
        val totalAccounts = accountList?.size ?: 0
        accountList?.let {
            // An empty cache replies success at once, and the loop below then does nothing.
            if (it.isEmpty()) {
                result.success(AuthResult(true, null).toJson())
            }
            it.forEach { account ->
                msalApplication?.removeAccount(account,
                        object : IMultipleAccountPublicClientApplication.RemoveAccountCallback {
                            override fun onRemoved() {
                                // Removals complete through callbacks, so the counter is shared
                                // state updated from each one; if any removal fails the count
                                // never reaches the total and no success reply is sent.
                                accountsRemoved++
                                if (accountsRemoved == totalAccounts) {
                                    result.success(AuthResult(true, null).toJson())
                                }
                            }

                            override fun onError(exception: MsalException) {
                                // The failed flag lets only the first removal error send a reply,
                                // so several failures still produce a single error.
                                if (!failed) {
                                    failed = true
                                    result.error(MsalError.MSAL_ERROR.code.toString(), exception.message,
                                            exception.errorCode)
                                }
                            }
                        })
            }
        } ?: MsalError.INIT_ERROR.let {
            // A null cache means no account list has been loaded yet, which is reported as
            // INIT_ERROR.
            result.error(it.code.toString(), it.message, "signOut: _accountList is null")
        }
    }

    //endregion
}
