/*
 * Turns the current share selection into a bitmap. Album bytes held in the shared state take
 * priority. Otherwise the stored photo whose stamp equals the effective stamp is decoded at a 1080
 * target.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.PhotoCodec
import cn.galnevia.app.data.TripPhotoStore

internal class PhotoBitmapLoader(
    private val photos: List<TripPhotoStore.Photo>,
    private val albumJpegDelegate: MutableState<ByteArray?>,
    private val effectiveStamp: Long?,
) {
    // 要贴的照片:相册刚选的优先;否则用时间戳对上的那张;都没有就返回空。
    suspend operator fun invoke(): Bitmap? {
        val jpeg = albumJpegDelegate.value
        return if (jpeg != null) {
            // 先只读尺寸,按 2 的幂降采样,宽度不低于 1080 时再解码。
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, only the size fields are filled, and the returned value
            // is ignored.
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
            var s = 1
            // Example: a width of 4000 gives 4000/2=2000 ≥ 1080, so s=2; then 4000/4=1000 stops
            // the loop, and the decode comes out about 2000 wide.
            while (opts.outWidth / (s * 2) >= 1080) s *= 2
            BitmapFactory.decodeByteArray(
                jpeg,
                0,
                jpeg.size,
                BitmapFactory.Options().apply { inSampleSize = s },
            )
        } else {
            photos.firstOrNull { it.stamp == effectiveStamp }?.let {
                PhotoCodec.decodeSampled(
                    it.file,
                    1080,
                )
            }
        }
    }
}
