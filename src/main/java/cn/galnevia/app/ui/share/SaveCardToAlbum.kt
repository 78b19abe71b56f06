/*
 * Saves a share card to the photo album: render produces a Bitmap, PhotoCardRenderer.encodeJpeg
 * turns it into bytes, the write runs on the IO dispatcher, and a Toast reports the Boolean
 * result. ShareMoreAction offers the same action as a full-width button.
 */
package cn.galnevia.app.ui.share

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import cn.galnevia.app.data.TripPhotoAlbum
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.galnevia.app.ui.common.WildSecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 渲染海报并写入系统相册,给用户一句 Toast 反馈。 */
internal suspend fun saveCardToAlbum(ctx: Context, render: suspend () -> Bitmap) {
    // Rendering and encoding run on the caller's dispatcher, before the switch to IO.
    val bytes = PhotoCardRenderer.encodeJpeg(render())
    val ok = withContext(Dispatchers.IO) { saveJpegToAlbum(ctx, bytes) }
    // withContext has returned by now, so this runs back on the coroutine's original dispatcher.
    Toast.makeText(ctx, if (ok) "已存到相册" else "没存成功,稍后再试", Toast.LENGTH_SHORT).show()
}

/** 把分享卡 JPEG 写进相册;文件名带毫秒,连存不重名。 */
internal fun saveJpegToAlbum(ctx: Context, jpeg: ByteArray): Boolean =
    TripPhotoAlbum.save(ctx, jpeg, "GalneVia_card_${System.currentTimeMillis()}")

/** 分享面板里的「存到相册」:相册可写时才出现,存卡片图。 */
@Composable
internal fun ShareMoreAction(scope: CoroutineScope, render: suspend () -> Bitmap, context: Context) {
    // Unlike SaveAlbumButton, the click lambda is not remembered, so it is rebuilt on each
    // recomposition.
    if (!TripPhotoAlbum.available) return
    WildSecondaryButton(
        "存到相册",
        onClick = { scope.launch { saveCardToAlbum(context, render) } },
        modifier = Modifier.fillMaxWidth(),
    )
}
