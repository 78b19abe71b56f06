/*
 * A serializable note whose defaults let absent fields decode as empty strings.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AlongStartNote(val kind: String = "", val text: String = "") {
    val usable: Boolean get() = text.isNotBlank() // 文本非空白才可用
}
