/*
 * Builds one PoiSearcher per composition on the composition's coroutine scope and the application
 * context, and destroys it when the composable leaves.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

/** 记忆一个地点搜索器，协程挂在组合作用域。 */
@Composable
fun rememberPoiSearcher(): PoiSearcher {
    val scope = rememberCoroutineScope()
    // The application context keeps the remembered searcher from holding the activity.
    val ctx = LocalContext.current.applicationContext
    val searcher = remember { PoiSearcher(scope, ctx) }
    // 离开组合时释放搜索器
    DisposableEffect(searcher) { onDispose { searcher.destroy() } }
    return searcher
}
