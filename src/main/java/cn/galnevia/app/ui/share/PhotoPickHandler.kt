/*
 * Handles one picked image by reading and normalizing it on the IO dispatcher. It then stores the
 * bytes as the album photo or, if reading failed, shows a toast.
 */
package cn.galnevia.app.ui.share

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PhotoPickHandler(
    private val context: Context,
    private val uri: Uri,
    private val albumJpegDelegate: MutableState<ByteArray?>,
    private val chosenStampDelegate: MutableState<Long?>,
) {
    suspend operator fun invoke() {
        // 读取和压缩都放到 IO 线程。
        val raw = withContext(Dispatchers.IO) { JpegReader(context, uri)() }
        // Setting the bytes and clearing the chosen stamp together moves the selection from a
        // stored photo to the album image.
        if (raw != null) { albumJpegDelegate.value = raw; chosenStampDelegate.value = null }
        else Toast.makeText(context, "这张图读不出来,换一张试试", Toast.LENGTH_SHORT).show()
    }
}
