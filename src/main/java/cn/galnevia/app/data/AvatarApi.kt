/*
 * Defines a pluggable avatar backend that binds an asset id to a MeAvatar or removes the avatar;
 * switching to a WeChat avatar fails by default with a non-retryable 409.
 */
package cn.galnevia.app.data

/** 头像可插拔后端。 */
interface AvatarApi {
    suspend fun bind(assetId: String): MeAvatar
    suspend fun remove()

    /**
     * 改用微信头像（可选能力，含默认实现）。
     * 没有该能力的实现默认抛 wechat_avatar_missing（409）。
     */
    suspend fun useWeChat(): MeAvatar =
        throw ImageUploadFailure(
            text = "没有可用的微信头像",
            retryable = false,
            code = "wechat_avatar_missing",
            status = 409,
        )
}
