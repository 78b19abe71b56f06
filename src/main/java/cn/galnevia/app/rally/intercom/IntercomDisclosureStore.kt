/*
 * Persists per-account, per-action acknowledgement flags; accountId may be null.
 */
package cn.galnevia.app.rally.intercom

interface IntercomDisclosureStore {
    fun acknowledged(accountId: String?, action: IntercomAction): Boolean
    fun acknowledge(accountId: String?, action: IntercomAction)
}
