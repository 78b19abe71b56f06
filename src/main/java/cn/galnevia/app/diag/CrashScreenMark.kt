/*
 * Records the shown screen with CrashHandler.enter, and on disposal passes the returned previous
 * screen to CrashHandler.leave.
 */
package cn.galnevia.app.diag

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * 表示中の画面を [CrashHandler.enter] で記録し、離脱時に [CrashHandler.leave] で直前の画面へ戻す [DisposableEffect]。
 */
@Composable
fun CrashScreenMark(s: CrashHandler.Screen, inNavi: Boolean = false) {
    // Changing s or inNavi runs leave before the next enter.
    DisposableEffect(s, inNavi) {
        val prev = CrashHandler.enter(s, inNavi)
        onDispose { CrashHandler.leave(s, prev, inNavi) }
    }
}
