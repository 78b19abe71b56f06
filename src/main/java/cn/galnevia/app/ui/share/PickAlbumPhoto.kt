/*
 * Reads the picked image off the main thread; on success it stores the JPEG bytes and sets the
 * picked key to "album", otherwise it only shows a short toast.
 */
package cn.galnevia.app.ui.share

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 从相册选一张当封面照片(走和行程照片一样的压缩规范) */
internal suspend fun pickAlbumPhoto(
    ctx: Context, uri: Uri, albumJpeg: MutableState<ByteArray?>, pickedKey: MutableState<String>,
) {
    val jpeg = withContext(Dispatchers.IO) { readPickedJpeg(ctx, uri) }
    if (jpeg != null) { albumJpeg.value = jpeg; pickedKey.value = "album" }
    else Toast.makeText(ctx, "这张照片读不出来,换一张试试", Toast.LENGTH_SHORT).show()
}
