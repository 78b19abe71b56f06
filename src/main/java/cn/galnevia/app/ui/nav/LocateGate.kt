/*
 * Runs at most one location lookup at a time in a coroutine on the given scope, with a
 * Compose-observable busy flag; requests made while busy are dropped, and cancel() stops the
 * running job and reopens the gate.
 */
package cn.galnevia.app.ui.nav

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.LastFix
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 一次性定位的串行门控：单飞 —— 进行中再请求直接丢弃；
 * 取消：cancel() 取消请求 → 门锁立即解除。
 *
 * 定位完成后先解除门锁，再回调；回调里可继续处理。
 */
class LocateGate(private val scope: CoroutineScope, private val appCtx: Context) {
    /** 门锁：可观察。true 表示定位进行中。 */
    var busy by mutableStateOf(false)
        private set

    /**
     * Kept only so cancel() can stop the running lookup.
     */
    private var job: Job? = null

    fun request(then: (AiPlanPt?) -> Unit) = requestWith({ LastFix.locateOnce(appCtx) }, then)

    /**
     * [locate] 可注入（[request] 使用 LastFix.locateOnce），门逻辑（单飞/busy/解锁/取消）与定位方式无关。
     */
    fun requestWith(locate: suspend () -> AiPlanPt?, then: (AiPlanPt?) -> Unit) {
        if (busy) return                            // 上一次定位未收敛，丢弃本次
        busy = true
        job = scope.launch {
            val pt = locate()
            // Cleared before the callback runs, so the callback can start another request.
            busy = false
            then(pt)                                // 由调用方决定如何处理定位结果
        }
    }

    /** 取消进行中的定位并解除门锁 —— 闸门不永久锁死。 */
    fun cancel() { job?.cancel(); job = null; busy = false }
}
