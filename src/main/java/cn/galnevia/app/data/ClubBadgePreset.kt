package cn.galnevia.app.data

/** 社团头像预设档：档号与对应的图片 URL。 */
data class ClubBadgePreset(
    val preset: Int,
    val url: String,
)
