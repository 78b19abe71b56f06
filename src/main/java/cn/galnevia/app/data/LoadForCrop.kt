package cn.galnevia.app.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the user's chosen image and decodes it for the crop screen. The result is handed back
 * on the main thread. Null means the URI was unreadable or not a decodable image.
 */
internal suspend fun loadForCrop(app: Context, uri: Uri, onDone: (Bitmap?) -> Unit) {
    // Any exception from opening or reading the URI becomes null, as does a provider that returns
    // no stream.
    val bytes = runCatching {
        app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    val cropBitmap = bytes?.let { PhotoCodec.decodeForCrop(it) }
    // onDone is always called on Main, with null when reading or decoding failed.
    withContext(Dispatchers.Main) { onDone(cropBitmap) }
}
