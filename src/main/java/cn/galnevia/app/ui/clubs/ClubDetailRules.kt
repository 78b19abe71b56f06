package cn.galnevia.app.ui.clubs

import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubJoin

/**
 * Both checks depend only on their arguments; the SDK level is passed in rather than read from the
 * device.
 */
object ClubDetailRules {
    /** 条件式「正文段落块」：有 intro 或 creatorName 时显示；withRequirement 为 true 时，有 requirementLine 也显示 */
    fun hasIntroBlock(d: ClubDetail, withRequirement: Boolean = false): Boolean =
        d.card.intro.isNotEmpty() || d.creatorName.isNotEmpty() ||
            (withRequirement && ClubJoin.requirementLine(d) != null)
    /** 低于 Android 13（API 33）时需要手动显示「已复制」提示 */
    fun needsCopiedHint(sdk: Int): Boolean = sdk < 33
}
