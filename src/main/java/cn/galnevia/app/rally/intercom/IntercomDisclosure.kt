/*
 * Builds per-account storage keys for disclosure acknowledgement; ECHO gets its own key, every
 * other action shares one, and a null account maps to "anon".
 */
package cn.galnevia.app.rally.intercom

object IntercomDisclosure {

    fun key(accountId: String?, action: IntercomAction): String {
        val name = if (action == IntercomAction.ECHO) "echoDisclosed" else "disclosed"
        return "wt.intercom.$name.${accountId ?: "anon"}"
    }
}
