package cn.galnevia.app.data

/**
 * 批量存相册的汇总：共多少张、其中多少张没存成功。
 */
data class AlbumSaveResult(val total: Int, val failed: Int) {
    /** 是否全部存入。 */
    val allSaved: Boolean get() = failed == 0

    /** 失败提示语。 */
    val failureText: String get() = "有 $failed 张没存成功"
}
