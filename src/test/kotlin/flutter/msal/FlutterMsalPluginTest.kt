/*
 * Checks FlutterMsalPlugin end to end through FlutterMsalHost, which sends method calls on
 * flutter_msal and turns each reply into a string. Successful replies are parsed as JSON with a
 * successful flag and a payload holding the account and token fields. Failures are matched by the
 * error code at the start of the reply string. Each test builds its own host, so plug-in state and
 * signed-in accounts start empty. initialized and signedIn run init, and then an interactive
 * acquireToken, before the later calls that depend on them.
 */
package flutter.msal

import android.os.Build
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flutter.msal.example.FlutterMsalHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlutterMsalPluginTest {
    /**
     * Used both in the config and as the authority argument, so sign-ins and account lookups meet
     * at the same URL.
     */
    private val authority = "https://contoso.b2clogin.com/tfp/contoso.onmicrosoft.com/B2C_1_signin/"
    /**
     * The config's only authority is marked default; acquireToken without an authority argument is
     * expected to sign in here, as acquireTokenSignsInAtTheConfigAuthority checks.
     */
    private val config = """{"client_id": "test", "authorities": [{"authority_url": "$authority", "default": true}]}"""
    private val scopes = listOf("openid")
    private val signIn = mapOf("scopes" to scopes)
    private val byAuthority = mapOf("authority" to authority)
    /**
     * The scopes and the authority in one argument map; acquireTokenSilentErrors shows that the
     * authority alone gives INVALID_ARGS.
     */
    private val silent = signIn + byAuthority

    /**
     * Throws if the reply is not a JSON object, so a test fails here when an error string comes
     * back instead.
     */
    private fun json(reply: String): JsonObject = JsonParser.parseString(reply).asJsonObject

    private fun payload(reply: String): JsonObject = json(reply).getAsJsonObject("payload")

    private fun account(reply: String): JsonObject = payload(reply).getAsJsonObject("account")

    /**
     * The trailing space keeps code 1 from matching "error 10 ..."; the reply doubles as the
     * assertion message, so a failure shows it.
     */
    private fun assertError(code: Int, reply: String) = assertTrue(reply, reply.startsWith("error $code "))

    /**
     * init's reply is ignored here; a failed init shows up only in the later calls.
     */
    private fun initialized() = FlutterMsalHost().apply { send("init", mapOf("config" to config)) }

    private fun signedIn() = initialized().apply { send("acquireToken", signIn) }

    @Test
    fun pluginAnswersPlatformVersionOnItsChannelUntilDetached() {
        val host = FlutterMsalHost()
        assertEquals("Android ${Build.VERSION.RELEASE}", host.send("getPlatformVersion"))
        // Detaching must clear the channel's handler, since the messenger answers not implemented
        // only when none is set.
        host.plugin.onDetachedFromEngine(host.binding)
        assertEquals("not implemented", host.send("getPlatformVersion"))
    }

    @Test
    fun initWritesTheConfigAndCreatesTheApplication() {
        val host = FlutterMsalHost()
        assertTrue(json(host.send("init", mapOf("config" to config)))["successful"].asBoolean)
        // init stores the config text unchanged as config.json in the activity's files directory.
        assertEquals(config, File(host.activity!!.filesDir, "config.json").readText())
    }

    @Test
    fun acquireTokenSignsInAtTheConfigAuthority() {
        val reply = initialized().send("acquireToken", signIn)
        assertTrue(json(reply)["successful"].asBoolean)
        assertEquals(authority, account(reply)["authorityUrl"].asString)
        assertTrue(payload(reply)["idToken"].asString.isNotEmpty())
        assertTrue(payload(reply)["accessToken"].asString.isNotEmpty())
        assertEquals(scopes[0], payload(reply)["scopes"].asJsonArray[0].asString)
    }

    @Test
    fun getAccountFindsTheSignedInAccountOfTheAuthority() {
        val host = initialized()
        // Before any sign-in, getAccount replies with successful false rather than an error.
        assertFalse(json(host.send("getAccount", byAuthority))["successful"].asBoolean)
        val accountId = account(host.send("acquireToken", signIn))["accountId"]
        // JsonElement equality compares content, so the ids from the two replies match by value.
        assertEquals(accountId, account(host.send("getAccount", byAuthority))["accountId"])
    }

    @Test
    fun acquireTokenSilentByAuthorityAndByAccountId() {
        val host = initialized()
        val accountId = account(host.send("acquireToken", signIn))["accountId"]
        // First without an accountId, then with the id from the sign-in; both must return that
        // same account.
        for (arguments in listOf(silent, silent + ("accountId" to accountId.asString))) {
            val reply = host.send("acquireTokenSilent", arguments)
            assertEquals(accountId, account(reply)["accountId"])
            assertTrue(payload(reply).has("accessToken"))
        }
    }

    @Test
    fun editAccountAndDeleteUserSignInAtTheirAuthorityForItsAccount() {
        val host = initialized()
        // Gives a second authority, B2C_1_edit, that the config does not list.
        val editAuthority = authority.replace("signin", "edit")
        val edit = mapOf("authority" to editAuthority, "scopes" to scopes)
        assertEquals(editAuthority, account(host.send("editAccount", edit))["authorityUrl"].asString)
        // login_hint appears in the claims only when a sign-in names an account, so this shows
        // that deleteUser passes one.
        assertTrue(account(host.send("deleteUser", edit))["claims"].asJsonObject.has("login_hint"))
    }

    @Test
    fun signOutRemovesTheAccounts() {
        val host = signedIn()
        assertEquals("""{"successful":true}""", host.send("signOut"))
        // signOut succeeds both with a signed-in account and with none.
        assertEquals("""{"successful":true}""", initialized().send("signOut"))
        assertFalse(json(host.send("getAccount", byAuthority))["successful"].asBoolean)
    }

    @Test
    fun unansweredAndUnknownMethods() {
        val host = FlutterMsalHost()
        // These calls are taken but neither result method is called, so the host's default reply
        // remains.
        assertEquals("no reply", host.send("isInitialized"))
        assertEquals("no reply", host.send("resetPassword"))
        assertEquals("not implemented", host.send("unknown"))
    }

    @Test
    fun initErrors() {
        assertError(MsalError.MISSING_CONFIG.code, FlutterMsalHost().send("init"))
        // Without an activity, init fails with INIT_ERROR even with a valid config.
        assertError(MsalError.INIT_ERROR.code, FlutterMsalHost(activity = null).send("init", mapOf("config" to config)))
        // A config without client_id and authority_url makes the MSAL application report an error,
        // which init passes on as MSAL_ERROR.
        assertError(MsalError.MSAL_ERROR.code, FlutterMsalHost().send("init", mapOf("config" to """{"authorities": []}""")))
    }

    @Test
    fun callsBeforeInit() {
        val host = FlutterMsalHost()
        assertError(MsalError.INIT_ERROR.code, host.send("getAccount", byAuthority))
        assertError(MsalError.INIT_ERROR.code, host.send("acquireToken", signIn))
        assertError(MsalError.INIT_ERROR.code, host.send("acquireTokenSilent", silent))
        assertError(MsalError.INIT_ERROR.code, host.send("signOut"))
        // INVALID_ARGS rather than INIT_ERROR: editAccount checks its arguments before
        // initialization, and the scopes are missing here.
        assertError(MsalError.INVALID_ARGS.code, host.send("editAccount", byAuthority))
    }

    @Test
    fun acquireTokenSilentErrors() {
        val host = initialized()
        assertError(MsalError.INVALID_ARGS.code, host.send("acquireTokenSilent", byAuthority))
        // No sign-in has happened on this host, so neither lookup finds an account.
        assertError(MsalError.ACCOUNT_NOT_FOUND.code, host.send("acquireTokenSilent", silent))
        assertError(MsalError.ACCOUNT_NOT_FOUND.code, host.send("acquireTokenSilent", silent + ("accountId" to "unknown")))
    }

    @Test
    fun signInFromAFinishingActivityIsCancelled() {
        val host = initialized()
        // finish marks the activity as finishing; an interactive sign-in from it comes back with
        // authCancelled true rather than an error.
        host.activity!!.finish()
        assertTrue(payload(host.send("acquireToken", signIn))["authCancelled"].asBoolean)
    }
}
