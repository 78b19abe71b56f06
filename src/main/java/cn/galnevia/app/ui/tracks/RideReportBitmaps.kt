/*
 * Decodes a trip photo's file on the IO dispatcher with PhotoCodec.decodeSampled at 240, then sets
 * the result as the produced state value.
 */
package cn.galnevia.app.ui.tracks

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import cn.galnevia.app.data.PhotoCodec
import cn.galnevia.app.data.TripPhotoStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ProduceStateScope<Bitmap?>.loadPhotoBitmap(p: TripPhotoStore.Photo) {
  value = withContext(Dispatchers.IO) { PhotoCodec.decodeSampled(p.file, 240) }
}
