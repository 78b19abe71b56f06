/*
 * Models the search response; the local block is decoded from the raw JSON again on every access.
 */
package cn.galnevia.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 搜索响应体。
 *
 * [items] 是搜线结果。[localBlock] 由 `local` 字段解析而来,解析不了或
 * regionId / regionName 为空时返回 null,调用方按「没有可展示的内容」
 * 降级处理,不让这一块的解析问题影响整个搜索结果的渲染。
 */
@Serializable
data class SearchResponse(
    val total: Int = 0,
    val items: List<RouteSummary> = emptyList(),
    @SerialName("local") val localRaw: JsonElement? = null,
) {
    val localBlock: DiscoverLocal?
        get() = localRaw?.let {
            // Decoding reuses the Api.json settings, and any decode error becomes null instead of
            // propagating.
            runCatching { Api.json.decodeFromJsonElement(DiscoverLocal.serializer(), it) }.getOrNull()
        }?.takeIf { it.regionId.isNotEmpty() && it.regionName.isNotEmpty() }
}
