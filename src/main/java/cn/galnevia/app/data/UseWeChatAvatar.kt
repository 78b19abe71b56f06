package cn.galnevia.app.data

/**
 * Asks the server to adopt the user's WeChat avatar.
 */
internal suspend fun useWeChatAvatar(api: AvatarApi): MeAvatar = api.useWeChat()
