/*
 * Pairs a success flag with an optional payload and turns both into JSON through Gson.
 */
package flutter.msal

import com.google.gson.Gson

class AuthResult(private val successful: Boolean, private val payload: AuthPayload?) {
    fun toJson(): String {
        return Gson().toJson(this)
    }
}
