package cn.galnevia.app.diag

import androidx.compose.runtime.Composable

/**
 * 空实现：不渲染任何内容。
 */
@Composable
fun CrashTestButtons() {
}
