package cn.galnevia.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 云端同步询问的状态.
 *
 * [offerIfNeeded] 按条件挂起待问旗; 呈现时 [shownNow] 经 [RideLedgerConsent.markAsked] 落账;
 * 任一回答经 [answered] 结案.
 */
object RideCloudAsk {
    /** 待问旗 —— 由 [offerIfNeeded] 判条件后置 true */
    var pending by mutableStateOf(false)
        private set

    /** 本次询问已展示 */
    var presented = false
        private set

    /** 条件判定 seam —— 可替换为测试桩 */
    internal var shouldAskNow: () -> Boolean = { RideLedgerConsent.shouldAskNow() }

    /** 展示落账 seam */
    internal var markAsked: () -> Unit = { RideLedgerConsent.markAsked() }

    /** 二次确认 seam —— 真判: 已登录且未打开同步 */
    internal var stillOff: () -> Boolean = { ProfileStore.isLoggedIn() && !CloudSync.enabled }

    /** 未挂旗且条件满足时挂旗 */
    fun offerIfNeeded() {
        // While the flag is set, shouldAskNow is not called again.
        if (pending) return
        if (!shouldAskNow()) return
        pending = true
    }

    /** 呈现前再判: 已展示过, 或仍处于已登录且未打开同步 */
    val stillWanted get() = pending && (presented || stillOff())

    /** 呈现即落账(第一次展示就算问过) */
    fun shownNow() {
        // Once presented, stillWanted stays true even if sync gets turned on meanwhile, so a
        // visible prompt is not pulled away.
        presented = true
        markAsked()
    }

    /** 任一按钮即结案 */
    fun answered() {
        pending = false
        presented = false
    }

    /** 别处已问过 —— 未展示的待问旗作废 */
    fun askedElsewhere() {
        // A prompt already on screen is kept. Only answered() clears it.
        if (pending && !presented) pending = false
    }

    /** 调试入口 —— 直接挂起询问 */
    internal fun debugOffer() {
        presented = false
        pending = true
    }
}
