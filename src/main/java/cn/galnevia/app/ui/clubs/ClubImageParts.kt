/*
 * Image helpers for the club screens. prepareFromUri reads a picked image on the IO dispatcher and
 * passes the bytes to ImageUploadPrep for compression by kind. ClubImageLoading downloads a
 * picture and crops it to a centred square; download or decode errors are thrown to the caller,
 * not wrapped. ImageUploadStatusLine shows an ImageUploadSlot's progress and can start the slot's
 * upload again.
 */
package cn.galnevia.app.ui.clubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.ImagePrepFailure
import cn.galnevia.app.data.ImagePrepResult
import cn.galnevia.app.data.ImageUploadKind
import cn.galnevia.app.data.ImageUploadPrep
import cn.galnevia.app.data.ImageUploadSlot
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL
import kotlin.math.min

/** 读相册选的一张图并按用途压缩;读不出为 UNREADABLE。 */
suspend fun prepareFromUri(ctx: Context, uri: Uri, kind: ImageUploadKind): ImagePrepResult = withContext(Dispatchers.IO) {
    // runCatching turns a thrown read error and a null stream into the same UNREADABLE result, so
    // callers see one failure kind.
    val raw = runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        ?: return@withContext ImagePrepResult.Bad(ImagePrepFailure.UNREADABLE)
    ImageUploadPrep.prepareChecked(raw, kind)
}

/** 俱乐部图片的整图读取(保存群二维码用)。 */
object ClubImageLoading {
    /** 下载 [url] 并居中裁成正方形。 */
    suspend fun fetchAndCropSquareBitmap(url: String): Bitmap = withContext(Dispatchers.IO) {
        // When clubImageModel returns null, the URL is fetched exactly as given.
        val bytes = URL(clubImageModel(url) ?: url).openStream().use { it.readBytes() }
        // decodeByteArray returns null for bytes it cannot decode, and error turns that into an
        // IllegalStateException for the caller.
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("图片读不出来")
        val side = min(src.width, src.height)
        // For a 1200×800 image, side is 800, the x offset is (1200−800)/2 = 200 and the y offset
        // is 0, giving the middle 800×800 square.
        Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
    }
}

/** 上传状态一行:上传中 / 失败(可重试)/ 已上传,末尾可移除。 */
@Composable
fun ImageUploadStatusLine(slot: ImageUploadSlot, onNeedLogin: () -> Unit, onClear: () -> Unit) {
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        val failure = slot.failure
        // Branch order sets priority: uploading beats a failure, and a failure beats uploaded. If
        // none applies, only the remove button shows.
        when {
            slot.isUploading -> Text("上传中…", color = AppColors.sub, fontSize = 12.sp)
            failure != null -> {
                Text(failure.text, color = AppColors.dangerDeep, fontSize = 12.sp)
                // Retry appears only for retryable failures. It runs in this composable's scope,
                // so the retry is cancelled if the line leaves the composition.
                if (failure.retryable) TextButton(onClick = { scope.launch { slot.upload(onNeedLogin) } }) { Text("重试") }
            }
            slot.uploaded != null -> Text("已上传", color = AppColors.brand, fontSize = 12.sp)
        }
        TextButton(onClick = onClear) { Text("移除", color = AppColors.sub) }
    }
}
