/*
 * Hands the loaded bitmap to onDone directly, on the caller's thread.
 */
package cn.galnevia.app.data

import android.graphics.Bitmap

suspend fun loadForCropDone(onDone: (Bitmap) -> Unit, bmp: Bitmap) {
    onDone(bmp)
}
