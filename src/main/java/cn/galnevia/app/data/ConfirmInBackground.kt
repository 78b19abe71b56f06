/*
 * Confirms the trip and passes any non-null usage note to the callback.
 */
package cn.galnevia.app.data

/**
 * 确认行程;[MotoGateStore.confirm] 返回用量提示时交给 [onUsageNote]。
 */
suspend fun confirmInBackground(confirm: MotoGateStore.TripConfirm, onUsageNote: (String) -> Unit) {
    val s = MotoGateStore.confirm(confirm) ?: return
    onUsageNote(s)
}
