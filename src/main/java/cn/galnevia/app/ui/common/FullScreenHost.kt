package cn.galnevia.app.ui.common

import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * 根界面上方的全屏叠层：[setContent] 放入一屏内容（null 收起），根界面负责绘制 [content]。
 */
class FullScreenHost {
    private val state = mutableStateOf<(@Composable () -> Unit)?>(null)

    /** 当前叠层内容；null 表示没有叠层。 */
    val content: (@Composable () -> Unit)? get() = state.value

    fun setContent(screen: (@Composable () -> Unit)?) { state.value = screen }
}

/** 由根界面提供的全屏叠层宿主。 */
val LocalFullScreenHost = staticCompositionLocalOf { FullScreenHost() }

/** 铺满整个窗口（含系统栏区域）的 Dialog 参数，配合 [FullScreenDialogWindow] 使用。 */
val fullScreenDialogProperties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)

/**
 * 放在 Dialog 内容最前：把 Dialog 窗口撑满屏幕、去掉默认暗底与窗口动画，由内容自己处理系统栏。
 */
@Composable
fun FullScreenDialogWindow() {
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window ?: return
    SideEffect {
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setDimAmount(0f)
        window.setWindowAnimations(0)
        window.statusBarColor = Color.Transparent.toArgb()
        window.navigationBarColor = Color.Transparent.toArgb()
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }
}
