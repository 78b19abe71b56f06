package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 一条沿途好价提醒：`place` 与 `title` 两个字段。 */
@Serializable
data class AlongAlert(
    val place: String,
    val title: String,
)
