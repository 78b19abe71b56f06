package cn.galnevia.app.data

/**
 * 换绑时手机号已关联其他账号的合并确认信息(由 [PhoneMerge.ask] 从 server 响应 data 解析)。
 * token:后端给出的合并令牌;title/body/confirm:弹框文案。
 */
data class PhoneMergeAsk(
    val token: String,
    val title: String,
    val body: String,
    val confirm: String,
)
