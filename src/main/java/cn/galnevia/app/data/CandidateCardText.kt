package cn.galnevia.app.data

/** 卡片上给人看的文案。 */
data class CandidateCardText(
    val label: String,
    val time: String,
    val detail: String,
)
