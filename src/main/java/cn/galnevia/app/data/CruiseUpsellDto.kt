package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 「前方路况」开通引导文案;空字段由界面用内置文案兜底。 */
@Serializable
data class CruiseUpsellDto(
    val tag: String = "",
    val title: String = "",
    val lines: List<String> = emptyList(),
    val cta: String = "",
    val cancel: String = "",
)
