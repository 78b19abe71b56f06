/*
 * Holds the text for a sync consent dialog. It is split into head, link and tail so the
 * privacy-policy link can sit inside one sentence. There are two fixed variants, one for settings
 * and one for the ride ledger.
 */
package cn.galnevia.app.ui.me

/**
 * 骑行记录同步授权文案
 *
 * 骑行轨迹属于敏感个人信息, 需用户单独同意。
 */
data class CloudSyncConsentCopy(
    val title: String,
    /** 标题下第一段 (到《隐私政策》之前) */
    val head: String,
    /** 引用标记 */
    val link: String,
    /** 链接后的接着部分 */
    val tail: String,
    val agree: String,
    val decline: String
) {
    companion object {
        /** 开启骑行同步 */
        val SETTINGS = CloudSyncConsentCopy(
            title = "开启骑行记录同步",
            head = "骑行记录包含行踪轨迹,属于敏感个人信息。开启即表示你同意按",
            link = "《隐私政策》",
            tail = "将上述数据加密上传并保存;可随时关闭并删除云端数据。",
            agree = "同意并开启",
            decline = "取消"
        )

        /**
         * Same layout as `SETTINGS`: head, link and tail together read as one sentence.
         */
        val RIDE_LEDGER = CloudSyncConsentCopy(
            title = "开启云端保存",
            head = "骑行记录和报告保存到野径云端,换手机也不丢。行踪轨迹属于敏感个人信息,开启即表示你同意按",
            link = "《隐私政策》",
            tail = "加密上传;可随时关闭并删除。",
            agree = "开启",
            decline = "暂不"
        )
    }
}
