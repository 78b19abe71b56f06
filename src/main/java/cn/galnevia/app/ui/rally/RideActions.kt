package cn.galnevia.app.ui.rally

/** 组详情动作出口。 */
class RideActions(
    val interest: () -> Unit,
    val navigateMeet: (() -> Unit)?,
    val share: () -> Unit,
    val linkRoute: () -> Unit,
    val delete: () -> Unit,
    val report: () -> Unit,
    /** 举报用户;可为 null。 */
    val reportUser: (() -> Unit)?,
    /** 拉黑用户;可为 null。 */
    val block: (() -> Unit)?,
    val fillMeet: () -> Unit,
    val fillEnd: () -> Unit,
    val again: () -> Unit,
)
