package cn.galnevia.app.ui.share

/** 图文卡面板入口参数：行程 [tripId]、可选的起始照片时间戳 [startPhotoStamp] 与 [photoOnly] 标志。 */
data class PhotoPanelArgs(
    val tripId: String?,
    val startPhotoStamp: Long? = null,
    val photoOnly: Boolean = false,
)
