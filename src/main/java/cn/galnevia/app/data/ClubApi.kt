/*
 * Declares the suspending club backend calls the app uses: list and detail reads, comments,
 * membership (join, leave, apply, review), reports, and owner actions such as removal, transfer,
 * create, edit and dissolve. Most mutating calls return Unit, while postComment, create and update
 * return the resulting object.
 */
package cn.galnevia.app.data

import kotlin.Throws

/**
 * 社团后端接口。
 */
interface ClubApi {

    @Throws(ClubDecodeException::class)
    suspend fun list(
        cityRegionId: String?,
        lat: Double?,
        lon: Double?,
        nearby: Boolean,
        keyword: String?,
        limit: Int,
    ): ClubListResponse

    suspend fun detail(id: String): ClubDetail

    suspend fun comments(id: String): List<Comment>

    /** 留言：正文 + 幂等键（发送去重）。 */
    suspend fun postComment(id: String, text: String, idempotencyKey: String): Comment

    /** 删除留言。 */
    suspend fun deleteComment(id: String, commentId: Long)

    /**
     * mine takes no club id and returns cards rather than full details.
     */
    suspend fun mine(): List<ClubCard>

    /** 徽章预设列表。 */
    suspend fun badgePresets(): List<ClubBadgePreset>

    suspend fun join(id: String)

    suspend fun leave(id: String)

    /** 申请入会：留言可空 = 无留言。 */
    suspend fun apply(id: String, message: String?)

    /**
     * members and applications both page by limit and offset.
     */
    suspend fun members(id: String, limit: Int, offset: Int): List<ClubMember>

    /** 入会申请审核队列（分页）。 */
    suspend fun applications(id: String, limit: Int, offset: Int): List<ClubApplicationItem>

    /** 通过入会申请。 */
    suspend fun approve(id: String, applicationId: Long)

    /** 拒绝入会申请。 */
    suspend fun reject(id: String, applicationId: Long)

    /** 撤回本人入会申请。 */
    suspend fun withdrawApplication(id: String)

    suspend fun report(id: String, reason: String)

    suspend fun contactReport(id: String)

    /** 移除成员。 */
    suspend fun removeMember(id: String, userId: String)

    /** 转让社团给指定用户。 */
    suspend fun transfer(id: String, userId: String)

    /** 创建社团：请求体 + 幂等键。 */
    suspend fun create(body: ClubCreateBody, idempotencyKey: String): ClubDetail

    /** 编辑社团。 */
    suspend fun update(id: String, body: ClubPatchBody): ClubDetail

    /** 解散社团。 */
    suspend fun dissolve(id: String)
}
