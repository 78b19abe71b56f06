/*
 * On disposal, cancels and clears the navigation controller held in shared state, then cancels any
 * running plan and gate jobs.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.galnevia.app.navi.NaviController
import kotlinx.coroutines.Job

/** 离页时停止导航并取消规划/闸门任务。 */
internal class NaviDisposer(
    private val naviControllerDelegate: MutableState<NaviController?>,
    private val planJobDelegate: MutableState<Job?>,
    private val gateJobDelegate: MutableState<Job?>,
) : DisposableEffectResult {

    override fun dispose() {
        naviControllerDelegate.value?.cancel()
        // Null keeps later readers from reusing the cancelled controller.
        naviControllerDelegate.value = null
        planJobDelegate.value?.cancel()
        gateJobDelegate.value?.cancel()
    }
}
