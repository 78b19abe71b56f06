/*
 * Stores disclosure acknowledgements in the private "galnevia" SharedPreferences file. Each key
 * comes from IntercomDisclosure.key for an account and action. A key never written reads false,
 * and acknowledge writes true in the background through apply.
 */
package cn.galnevia.app.rally.intercom

import android.content.Context

/**
 * `SharedPreferences`-backed store: one boolean per (account, action).
 */
class PrefsIntercomDisclosureStore(context: Context) : IntercomDisclosureStore {

    private val prefs = context.applicationContext
        .getSharedPreferences("galnevia", Context.MODE_PRIVATE)

    override fun acknowledged(accountId: String?, action: IntercomAction): Boolean =
        prefs.getBoolean(IntercomDisclosure.key(accountId, action), false)

    override fun acknowledge(accountId: String?, action: IntercomAction) {
        prefs.edit().putBoolean(IntercomDisclosure.key(accountId, action), true).apply()
    }
}
