/*
 * Holds one pending create-route request in Compose state, so readers of pending recompose when
 * request replaces it or consume clears it.
 */
package cn.galnevia.app.ui.createroute

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.galnevia.app.data.Region

// 待处理的"创建路线"请求：request 标记地区，读取方处理后调用 consume 清空。
object CreateHandoff {
    data class Request(val region: Region?)

    var pending: Request? by mutableStateOf(null)
        private set

    fun request(filter: Region?) {
        // A filter that is not city or district level still sets pending, but with a null region.
        pending = Request(regionFor(filter))
    }

    fun consume() {
        pending = null
    }

    // 只保留 city/district 级地区，其余（含 null）返回 null。
    fun regionFor(filter: Region?): Region? = filter?.takeIf { it.level == "city" || it.level == "district" }
}
