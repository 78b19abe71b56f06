/*
 * Turns server avatar data and local avatar facts into a display phase, a hint line with actions,
 * upload failure categories and error text, with no state kept between calls. Server JSON goes
 * through parse into a MeAvatar, phase combines that with login and local-avatar flags, and line
 * maps the phase to text and buttons. uploadAndBind is the only networked step: it uploads JPEG
 * bytes, then binds the resulting image id.
 */
package cn.galnevia.app.data

import java.security.MessageDigest

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import retrofit2.HttpException

object AvatarCloud {

    const val WECHAT_MISSING_CODE = "wechat_avatar_missing"
    const val WECHAT_MISSING = "没有可用的微信头像"
    const val UNUSABLE_CODE = "avatar_unusable"
    const val UNUSABLE_TEXT = "这张头像不可用,请重新上传"

    const val ACTION_UPLOAD = "上传"
    const val ACTION_USE_THIS = "用这张"
    const val ACTION_USE_WECHAT = "换成微信头像"
    const val ACTION_REPLACE = "换一张"

    /**
     * Null and any unrecognised value, including a missing status, fall through to ACTIVE.
     */
    fun status(raw: String?): Status = when (raw) {
        "reviewing" -> Status.REVIEWING
        "rejected" -> Status.REJECTED
        else -> Status.ACTIVE
    }

    /**
     * An unuploaded local avatar takes priority over cloud state. Example: local present and
     * unuploaded, cloud status "active" with source "wechat", gives WECHAT_SHOWN; the same cloud
     * with source "user", or status "reviewing", gives LOCAL_ONLY. Otherwise an active or absent
     * cloud avatar gives NONE.
     */
    fun phase(loggedIn: Boolean, hasLocal: Boolean, localUploaded: Boolean, cloud: MeAvatar?): Phase {
        if (!loggedIn) return Phase.NONE
        if (hasLocal && !localUploaded) {
            return if (cloud != null && status(cloud.status) == Status.ACTIVE && cloud.source == SOURCE_WECHAT) {
                Phase.WECHAT_SHOWN
            } else {
                Phase.LOCAL_ONLY
            }
        }
        return when (cloud?.let { status(it.status) }) {
            Status.ACTIVE -> Phase.NONE
            Status.REVIEWING -> Phase.REVIEWING
            Status.REJECTED -> Phase.REJECTED
            null -> Phase.NONE
        }
    }

    /**
     * While cloud state is unknown, a matching signature plus a stored asset id is enough; once
     * known, the cloud asset id must equal the stored one, so a null cloud avatar counts as
     * unbound.
     */
    fun isLocalBound(sigMatches: Boolean, boundAsset: String?, cloud: MeAvatar?, cloudKnown: Boolean): Boolean {
        if (!sigMatches || boundAsset.isNullOrEmpty()) return false
        if (!cloudKnown) return true
        return cloud != null && cloud.assetId == boundAsset
    }

    /**
     * Order matters: a failure flagged as network with code "image_rejected" is still NETWORK,
     * because the flags are checked before the code.
     */
    fun kind(f: ImageUploadFailure): FailureKind = when {
        f.isNetwork -> FailureKind.NETWORK
        f.needLogin -> FailureKind.NEED_LOGIN
        f.code == "image_rejected" || f.code == "qr_not_allowed" -> FailureKind.CONTENT_REJECTED
        f.code == UNUSABLE_CODE -> FailureKind.UNUSABLE
        else -> FailureKind.OTHER
    }

    /**
     * Status 422 counts as rejection whatever the code; otherwise only CONTENT_REJECTED and
     * UNUSABLE do.
     */
    fun rejectsNewImage(f: ImageUploadFailure): Boolean =
        f.status == 422 || kind(f).let { it == FailureKind.CONTENT_REJECTED || it == FailureKind.UNUSABLE }

    /**
     * hasPhone is tri-state, and null blocks auto upload just as false does; a stored bound asset
     * or an earlier rejection also blocks it.
     */
    fun shouldAutoUpload(
        loggedIn: Boolean,
        hasPhone: Boolean?,
        serverHas: Boolean,
        hasLocal: Boolean,
        boundAsset: String?,
        rejectedBefore: Boolean,
    ): Boolean = loggedIn && hasPhone == true && !serverHas && hasLocal && boundAsset.isNullOrEmpty() && !rejectedBefore

    /**
     * Phone-binding cases come first, then 409 or the missing-WeChat code; other upload failures
     * show their own text, and any other throwable gets the generic failure text.
     */
    fun useWeChatError(e: Throwable): String {
        if (e is PhoneGate.BindDismissed ||
            (e is HttpException && PhoneGate.isPhoneRequired(e.code(), e.response()?.errorBody()))) {
            return "发布内容前请先绑定手机号"
        }
        if (e is ImageUploadFailure && (e.status == 409 || e.code == WECHAT_MISSING_CODE)) return WECHAT_MISSING
        if (e is ImageUploadFailure) return e.text
        return ImageUploadRules.failure(-1, null).text
    }

    class Line(val text: String, val action: String?, val secondaryAction: String? = null)

    enum class Status { ACTIVE, REVIEWING, REJECTED }

    enum class Phase { NONE, LOCAL_ONLY, REVIEWING, REJECTED, WECHAT_SHOWN }

    enum class FailureKind { NETWORK, NEED_LOGIN, CONTENT_REJECTED, UNUSABLE, OTHER }

    const val LINE_LOCAL_ONLY = "仅自己可见"
    const val LINE_REVIEWING = "审核通过后其他骑手可见"
    const val LINE_REJECTED = "未通过审核"
    const val LINE_WECHAT_SHOWN = "别人看到的是你的微信头像"
    const val SOURCE_WECHAT = "wechat"

    /**
     * Only WECHAT_SHOWN offers a second action; REVIEWING shows text with no button.
     */
    fun line(phase: Phase): Line? = when (phase) {
        Phase.NONE -> null
        Phase.LOCAL_ONLY -> Line(LINE_LOCAL_ONLY, action = ACTION_UPLOAD)
        Phase.REVIEWING -> Line(LINE_REVIEWING, null)
        Phase.REJECTED -> Line(LINE_REJECTED, action = ACTION_REPLACE)
        Phase.WECHAT_SHOWN -> Line(LINE_WECHAT_SHOWN, action = ACTION_USE_THIS, secondaryAction = ACTION_USE_WECHAT)
    }

    /**
     * Yields 40 lowercase hex characters, two per digest byte, so equal bytes give equal strings.
     */
    fun signature(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Expects an "avatar" object inside the element; a missing wrapper or a missing or empty
     * string assetId gives null. Blank url becomes null, and source survives only as "wechat" or
     * "user".
     */
    fun parse(el: JsonElement): MeAvatar? {
        val o = (el as? JsonObject)?.get("avatar") as? JsonObject ?: return null
        val assetId = stringField(o, "assetId").orEmpty()
        if (assetId.isEmpty()) return null
        val status = stringField(o, "status") ?: "active"
        val url = stringField(o, "url")?.takeIf { it.isNotBlank() }
        val source = stringField(o, "source")?.takeIf { it == SOURCE_WECHAT || it == "user" }
        return MeAvatar(assetId, status, url, source)
    }

    /**
     * Numbers, booleans and JSON null read as absent, since only string primitives pass.
     */
    private fun stringField(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    suspend fun uploadAndBind(
        jpeg: ByteArray,
        upload: ImageUploadApi = ImageUploadBackend.api,
        api: AvatarApi = AvatarBackend.api,
    ): MeAvatar {
        val img = upload.upload(jpeg, ImageUploadKind.AVATAR)
        // If bind returns null, an active MeAvatar is built from the upload's id and url;
        // exceptions from either call propagate.
        return api.bind(img.id) ?: MeAvatar(assetId = img.id, status = "active", url = img.url)
    }
}
