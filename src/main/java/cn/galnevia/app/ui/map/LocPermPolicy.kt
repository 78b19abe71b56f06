package cn.galnevia.app.ui.map

/**
 * 首页定位权限分流：已被永久拒绝→设置直达，否则→请求权限。
 */
object LocPermPolicy {
    /** 点按后的分流落点 */
    enum class Tap { RATIONALE, SETTINGS }

    /**
     * 定位点按的分流：[blocked] 为真→设置直达，为假→请求。
     */
    fun onLocateTap(blocked: Boolean): Tap =
        if (blocked) Tap.SETTINGS else Tap.RATIONALE

    /**
     * 附近点按，与 [onLocateTap] 同一分流。
     */
    fun onNearTap(blocked: Boolean): Tap =
        onLocateTap(blocked)

    /** 空卡是否发起权限请求(即 [onLocateTap] 落在 RATIONALE)。 */
    fun emptyCardAsks(blocked: Boolean): Boolean =
        onLocateTap(blocked) == Tap.RATIONALE

    /** 系统弹框返回后是否已被永久拒绝: 未授予且 shouldShowRationale 为 false。 */
    fun blockedAfterResult(granted: Boolean, shouldShowRationale: Boolean): Boolean =
        !granted && !shouldShowRationale

    /**
     * 弹框返回后是否引导至设置：此前已请求过([askedBefore])且已被永久拒绝([blocked])。
     */
    fun guideToSettingsAfterResult(askedBefore: Boolean, blocked: Boolean): Boolean =
        askedBefore && blocked
}
