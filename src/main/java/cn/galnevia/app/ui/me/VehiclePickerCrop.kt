/*
 * Crops the picked bitmap off the main thread, saves the result as the vehicle's draft, then
 * updates the caller's Compose state for success or failure.
 */
package cn.galnevia.app.ui.me

import android.graphics.Bitmap
import android.graphics.RectF

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.PhotoCodec
import cn.galnevia.app.data.VehiclePhotoStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyCrop(
    src: Bitmap,
    rect: RectF,
    vehicleId: String,
    photoEdit: MutableState<PhotoEdit>,
    draftVersion: MutableIntState,
    photoError: MutableState<String?>,
    cropBusy: MutableState<Boolean>,
    cropSource: MutableState<Bitmap?>,
) {
    val ok = withContext(Dispatchers.IO) {
        // 裁剪结果编码后写成草稿,任一步失败都算失败
        val cover = PhotoCodec.renderCrop(src, rect)
        // The && short-circuits, so writeDraft runs only when renderCrop returned a bitmap.
        cover != null && VehiclePhotoStore.writeDraft(vehicleId, cover)
    }
    if (ok) {
        photoEdit.value = PhotoEdit.REPLACED
        draftVersion.intValue += 1
        photoError.value = null
    } else {
        photoError.value = "这张图读不出来,换一张试试"
    }
    // Busy flag and crop source are reset after either outcome.
    cropBusy.value = false
    cropSource.value = null
}
