/*
 * Cleanup object that a DisposableEffect returns, tied to one vehicle's draft.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.VehiclePhotoStore

/**
 * 草稿清理:弹窗销毁时,没保存成功的草稿抹掉,不攒孤儿。
 */
class VehiclePickerDraftDispose(
    private val vehicleId: String,
    private val saved: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // saved is read at dispose time, so a save that finishes after construction still keeps
        // the draft.
        if (!saved.value) VehiclePhotoStore.discardDraft(vehicleId)
    }
}
