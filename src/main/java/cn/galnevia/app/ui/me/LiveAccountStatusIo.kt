/*
 * Supplies the production account-status calls by reading the token from ProfileStore and
 * forwarding each request to Api.service.
 */
package cn.galnevia.app.ui.me

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.AppealBody
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SessionsResult

/** 生产实现：全部委托 Api.service，错误原样透传。 */
object LiveAccountStatusIo : AccountStatusIo {
    override val token: String?
        get() = ProfileStore.sessionToken
    /**
     * Returns only the banned flag from the me() response, discarding the rest.
     */
    override suspend fun me(): Boolean = Api.service.me().banned
    override suspend fun sessions(): SessionsResult = Api.service.mySessions()
    override suspend fun appeal(text: String) {
        Api.service.submitAppeal(AppealBody(text))
    }
    override suspend fun logoutAll() {
        Api.service.logoutAll()
    }
}
