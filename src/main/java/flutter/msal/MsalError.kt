/*
 * Names the plug-in's failure kinds, each with a fixed numeric code, a message and optional
 * details.
 */
package flutter.msal

enum class MsalError(val code: Int, val message: String, val details: String? = null) {
    INVALID_ARGS(1, "Invalid arguments"),
    INIT_ERROR(2, "MSAL is not initialized"),
    MSAL_ERROR(3, "MSAL error"),
    ACCOUNT_NOT_FOUND(4, "Account not found"),
    MISSING_CONFIG(5, "Missing MSAL config")
}
