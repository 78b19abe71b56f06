package cn.galnevia.app.data

/**
 * 提醒展示/语音用的视图模型。[title] 正文，[distText] 距离文本，[spoken] 朗读文本。
 */
data class CruiseNoticeView(
    val icon: CruiseIcon,
    val title: String,
    val distText: String,
    val spoken: String,
)
