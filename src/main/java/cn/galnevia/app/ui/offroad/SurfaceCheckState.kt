/*
 * Models the four states of the surface pre-check. A thrown error is turned into one of these
 * states through OffroadFailure.of, so UI code never has to inspect exceptions itself.
 */
package cn.galnevia.app.ui.offroad

/**
 * 路面预检的四态：
 *
 *  - [Idle]：尚未开始
 *  - [Checking]：正在检查路面
 *  - [Failed]：路面预检失败，附一行提示文案
 *  - [NeedLogin]：未登录，需要先登录
 *
 * [ofFailure] 把错误映射为对应的态。
 */
sealed interface SurfaceCheckState {
    data object Idle : SurfaceCheckState
    data object Checking : SurfaceCheckState
    data object NeedLogin : SurfaceCheckState
    data class Failed(val text: String) : SurfaceCheckState

    companion object {
        /** 错误 → 态映射。Unauthorized→NeedLogin；其余→一行提示文案。 */
        fun ofFailure(e: Throwable): SurfaceCheckState = when (val t = OffroadFailure.of(e)) {
            OffroadFailure.Unauthorized -> NeedLogin
            OffroadFailure.Network -> Failed("网络连接失败,请重试")
            is OffroadFailure.Status ->
                Failed(t.message.ifEmpty { "暂时检查不了路面" })
            // A Status with an empty message and a Decoding failure both end up showing this same
            // fallback text.
            OffroadFailure.Decoding -> Failed("暂时检查不了路面")
        }
    }
}
