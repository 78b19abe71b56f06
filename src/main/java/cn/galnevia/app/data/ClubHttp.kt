/*
 * Implements the club API by forwarding each call to the shared Api service and turning JSON
 * replies into club models through ClubJson. The list response and every detail reply throw
 * ClubDecodeException when ClubJson yields null. Create, update, comment posting and applications
 * that carry a message run inside PhoneGate.guarded. The other writes call the service directly
 * and return nothing. Idempotency keys come from callers, except for reports, which make their
 * own.
 */
package cn.galnevia.app.data

import java.util.UUID
import kotlinx.serialization.json.JsonElement

/** The club API over the shared Api service. Writes that need a verified phone go through PhoneGate. */
class ClubHttp : ClubApi {
    /**
     * A getter, not a stored field, so Api.service is read again on each use and a replaced
     * service is picked up.
     */
    private val service get() = Api.service

    override suspend fun list(cityRegionId: String?, lat: Double?, lon: Double?, nearby: Boolean, keyword: String?, limit: Int): ClubListResponse {
        // A region id wins over coordinates: with region "r1" and lat 31.2, lat and lon are sent
        // as null. Nearby mode is sent as the string "nearby" or omitted. An empty keyword is sent
        // as null.
        val el = service.clubs(cityRegionId, if (cityRegionId == null) lat else null, if (cityRegionId == null) lon else null, if (nearby) "nearby" else null, keyword?.takeIf { it.isNotEmpty() }, limit)
        return ClubJson.listResponse(el) ?: throw ClubDecodeException()
    }

    override suspend fun mine(): List<ClubCard> = ClubJson.cards(service.clubsMine())

    override suspend fun badgePresets(): List<ClubBadgePreset> = ClubJson.badgePresets(service.clubBadgePresets())

    override suspend fun detail(id: String): ClubDetail = detailOf(service.clubDetail(id))

    override suspend fun create(body: ClubCreateBody, idempotencyKey: String): ClubDetail =
        detailOf(PhoneGate.guarded { service.clubCreate(idempotencyKey, body) })

    override suspend fun update(id: String, body: ClubPatchBody): ClubDetail =
        detailOf(PhoneGate.guarded { service.clubUpdate(id, body) })

    override suspend fun join(id: String) {
        service.clubJoin(id)
    }

    override suspend fun leave(id: String) {
        service.clubLeave(id)
    }

    override suspend fun members(id: String, limit: Int, offset: Int): List<ClubMember> =
        ClubJson.members(service.clubMembers(id, limit, offset))

    override suspend fun removeMember(id: String, userId: String) {
        service.clubRemoveMember(id, userId)
    }

    override suspend fun transfer(id: String, userId: String) {
        service.clubTransfer(id, ClubTransferBody(userId))
    }

    override suspend fun dissolve(id: String) {
        service.clubDissolve(id)
    }

    /**
     * Always asks for at most 100 comments and offers no paging.
     */
    override suspend fun comments(id: String): List<Comment> = ClubJson.comments(service.clubComments(id, 100))

    override suspend fun postComment(id: String, text: String, idempotencyKey: String): Comment =
        PhoneGate.guarded { service.clubPostComment(id, idempotencyKey, ClubCommentBody(text)) }

    override suspend fun deleteComment(id: String, commentId: Long) {
        service.clubDeleteComment(id, commentId)
    }

    // Only an application with a message goes through PhoneGate.
    override suspend fun apply(id: String, message: String?) {
        // An empty message is sent as null, so "" and null build the same body.
        val body = ClubApplyBody(message?.ifEmpty { null })
        if (message.isNullOrEmpty()) service.clubApply(id, body) else PhoneGate.guarded { service.clubApply(id, body) }
    }

    override suspend fun withdrawApplication(id: String) {
        service.clubWithdraw(id)
    }

    override suspend fun applications(id: String, limit: Int, offset: Int): List<ClubApplicationItem> =
        ClubJson.applications(service.clubApplications(id, limit, offset))

    override suspend fun approve(id: String, applicationId: Long) {
        service.clubApprove(id, applicationId)
    }

    override suspend fun reject(id: String, applicationId: Long) {
        service.clubReject(id, applicationId)
    }

    override suspend fun contactReport(id: String) {
        service.clubContactReport(id)
    }

    override suspend fun report(id: String, reason: String) {
        // A fresh random key is made for each call, so two calls never share one. The nickname is
        // read from ProfileStore at call time.
        service.clubReport(id, UUID.randomUUID().toString(), ReportBody(reason = reason, nickname = ProfileStore.nickname))
    }

    /**
     * Shared by detail, create and update, so all three fail the same way on an undecodable reply.
     */
    private fun detailOf(el: JsonElement): ClubDetail =
        ClubJson.detail(el) ?: throw ClubDecodeException()
}
