/*
 * Carries the optional parts of a reply to Dart; every field defaults to null, and Gson with
 * default settings leaves null fields out of the JSON, so callers set only what applies.
 */
package flutter.msal

class AuthPayload(private val account: AccountInfo? = null, private val info: String? = null,
                  private val authCancelled: Boolean? = null, private val accessToken: String? = null,
                  private val tenantId: String? = null, private val scopes: Array<String>? = null,
                  private val expiresOn: String? = null, private val idToken: String? = null)
