/*
 * Snapshots an MSAL account's username, tenant, authority, id and claims (each value turned into a
 * string) into private fields that Gson serializes by field name.
 */
package flutter.msal

import com.microsoft.identity.client.IAccount

class AccountInfo(account: IAccount) {
    private val username = account.username
    private val tenantId = account.tenantId
    private val authorityUrl = account.authority
    private val accountId = account.id
    private val claims = account.claims?.mapValues { it.value.toString() }
}
