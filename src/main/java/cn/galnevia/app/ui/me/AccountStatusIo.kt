/*
 * Puts the suspending account calls (me, sessions, logoutAll, appeal) and a nullable token behind
 * one interface.
 */
package cn.galnevia.app.ui.me

import cn.galnevia.app.data.SessionsResult

interface AccountStatusIo {
    suspend fun me(): Boolean
    suspend fun sessions(): SessionsResult
    suspend fun logoutAll()
    suspend fun appeal(text: String)
    val token: String?
}
