package cn.galnevia.app.ui.share

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 渲染海报并写入系统相册,给用户一句 Toast 反馈。 */
internal suspend fun saveCardToAlbum(ctx: Context, render: suspend () -> Bitmap) {
    val bytes = PhotoCardRenderer.encodeJpeg(render())
    // Only the album write runs on IO; rendering and JPEG encoding stay on the caller's
    // dispatcher.
    val ok = withContext(Dispatchers.IO) { saveJpegToAlbum(ctx, bytes) }
    Toast.makeText(ctx, if (ok) "已存到相册" else "没存成功,稍后再试", Toast.LENGTH_SHORT).show()
}
