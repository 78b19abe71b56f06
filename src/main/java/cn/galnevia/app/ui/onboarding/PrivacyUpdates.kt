package cn.galnevia.app.ui.onboarding

/**
 * 隐私政策各版本(rev)的更新要点,供「隐私政策已更新」卡片列出用户上次同意之后的变化。
 */
object PrivacyUpdates {
    /** rev → 该版本新增的要点。 */
    private val points: List<Pair<Int, String>> = listOf(
        20 to "功能异常记录(操作环节、失败原因、耗时,不含位置与内容)在你同意后会上传,用于排查问题;提交反馈时也可选择附上。",
    )

    /** 上次同意的版本之后新增的要点,按版本先后排列;没有时为空列表。 */
    fun pointsSince(rev: Int): List<String> = points.filter { it.first > rev }.map { it.second }
}
