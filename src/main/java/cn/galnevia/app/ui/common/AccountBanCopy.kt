/*
 * Suspension dialog, status card and sharing-stopped texts plus button labels, held as const vals
 * that are inlined into each use site at compile time.
 */
package cn.galnevia.app.ui.common

// 账号暂停相关文案。
object AccountBanCopy {
    const val TITLE = "账号已被暂停使用"
    const val BODY = "暂停期间无法使用导航、发现、造路和约伴,已购买的会员权益不受影响。你可以提交申诉,我们会人工查看。"
    const val STATUS_CARD_BODY = "暂停期间无法使用导航、发现、造路和约伴,已购买的会员权益不受影响,时长照常计算。如果你认为这是误判,可以在下面提交申诉。"
    const val SHARE_STOPPED = "账号已被暂停使用,位置共享已停止"
    const val APPEAL = "申诉"
    const val CLOSE = "关闭"
}
