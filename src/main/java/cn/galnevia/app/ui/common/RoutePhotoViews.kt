/*
 * Picks, uploads and shows route photos in Compose, and generates sample images for them. The
 * picker row sends chosen URIs through prepareFromUri in a coroutine. It adds the successful
 * images to the shared RoutePhotoDraft and stores the first failure text as pickError. Each
 * thumbnail reads its ImageUploadSlot phase, and can call the draft to remove the slot or the slot
 * to retry. The display strip keeps the index of the opened photo as state: setting it shows
 * RoutePhotoViewer, and dismissing clears it. Separate helpers draw a sky-and-hill bitmap and
 * write three cached JPEG fixtures with different aspect ratios.
 */
package cn.galnevia.app.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.galnevia.app.data.ImagePrepResult
import cn.galnevia.app.data.ImageUploadKind
import cn.galnevia.app.data.ImageUploadSlot
import cn.galnevia.app.data.PreparedImage
import cn.galnevia.app.data.RoutePhoto
import cn.galnevia.app.data.RoutePhotoDraft
import cn.galnevia.app.ui.clubs.clubImageModel
import cn.galnevia.app.ui.clubs.prepareFromUri
import cn.galnevia.app.ui.theme.AppColors
import coil.compose.AsyncImage
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

var routePhotoShotArg: String? = null

/** 截图用草稿（空草稿）。 */
fun routePhotoDraftForShot(): RoutePhotoDraft = RoutePhotoDraft()

/**
 * Builds a ROUTE_COVER slot around the given image and passes the requested phase to debugSet
 * before returning it.
 */
private fun routePhotoDraftForShotSlot(image: PreparedImage, phase: ImageUploadSlot.Phase): ImageUploadSlot =
    ImageUploadSlot(ImageUploadKind.ROUTE_COVER, image).also { it.debugSet(phase) }

/** 在缓存目录生成 3 张形状各异的样例图，返回 file:// 照片列表。 */
fun routePhotoFixtures(ctx: Context): List<RoutePhoto> {
    // Each triple is declared width, height and sky colour, giving one landscape, one portrait and
    // one wide shape.
    val shapes = listOf(Triple(1600, 1000, 0xFFCFE1EA.toInt()), Triple(1200, 1600, 0xFF73B793.toInt()), Triple(1600, 900, 0xFFDFEEDE.toInt()))
    return shapes.mapIndexed { i, (w, h, sky) ->
        val file = File(ctx.cacheDir, "route-photo-$i.jpg")
        // The JPEG is drawn at half the declared size, for example 1600x1000 becomes 800x500, at
        // quality 90. All six sizes halve exactly, so the aspect ratio is kept. Opening
        // FileOutputStream truncates the file, so each call overwrites the same three cache files.
        FileOutputStream(file).use { routePhotoFixtureBitmap(w / 2, h / 2, sky).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The RoutePhoto keeps the declared full dimensions, not the halved pixel size.
        RoutePhoto("file://${file.absolutePath}", w, h)
    }
}

/** 样例图：天空底色 + 山形 path。 */
fun routePhotoFixtureBitmap(w: Int = 400, h: Int = 300, sky: Int = 0xFFCFE1EA.toInt(), hill: Int = 0xFF1F6F4F.toInt()): Bitmap {
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(sky)
    // The hill is a polygon closed along the bottom edge. With the defaults 400x300 the points are
    // (0,300), (160,105), (260,180), (400,90) and (400,300), so the peak is 40% across and 35%
    // down.
    val p = Path().apply {
        moveTo(0f, h.toFloat()); lineTo(w * .40f, h * .35f); lineTo(w * .65f, h * .60f); lineTo(w.toFloat(), h * .30f)
        lineTo(w.toFloat(), h.toFloat()); close()
    }
    c.drawPath(p, Paint().apply { color = hill; isAntiAlias = true })
    return bmp
}

/** 路线照片选择行：已选缩略图 + 「添加」槽 + 错误提示。 */
@Composable fun RoutePhotoPickerRow(draft: RoutePhotoDraft, readOnly: Boolean = false, onRetry: () -> Unit = {}) {
    // The scope belongs to this composable, so a preparation job still in flight is cancelled if
    // the row leaves composition.
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    // 逐张预处理后加入草稿，并记下第一条失败原因
    fun accept(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // The images are prepared one after another inside a single coroutine. The draft is then
        // updated once with all successes, in pick order.
        scope.launch {
            val imgs = uris.map { uri ->
                prepareFromUri(ctx, uri, ImageUploadKind.ROUTE_COVER)
            }
            draft.add(imgs.mapNotNull { (it as? ImagePrepResult.Ok)?.image })
            // This is set on every pick, so a pick with no Bad result clears an earlier error to
            // null. Results that are neither Ok nor Bad are dropped and report nothing.
            draft.pickError = imgs.firstNotNullOfOrNull { (it as? ImagePrepResult.Bad)?.why?.text }
        }
    }
    // remaining==1 走单选；其余走多选（多选上限至少为 2）
    val pickerSingle = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri != null) accept(listOf(uri))
    }
    // PickMultipleVisualMedia rejects a maxItems of 1 or less, so the limit is raised to 2. The
    // take below then trims the result to the real remaining quota.
    val pickerMulti = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = maxOf(2, draft.remaining)),
    ) { uris: List<Uri> ->
        // 多选结果按剩余额度截断
        accept(uris.take(draft.remaining))
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("照片", color = AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("选填,最多 3 张,第一张作封面", color = AppColors.sub, fontSize = 12.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Thumbnails follow the draft's slot order. Each delete removes that exact slot object
            // from the draft.
            draft.slots.forEach { s -> RoutePhotoThumb(s, readOnly, onRetry) { draft.remove(s) } }
            // 还有剩余额度且非只读时才显示「添加」
            if (draft.remaining > 0 && !readOnly) {
                Column(
                    modifier = Modifier.size(72.dp).background(AppColors.bg, RoundedCornerShape(10.dp)).border(1.dp, AppColors.line, RoundedCornerShape(10.dp)).clip(RoundedCornerShape(10.dp))
                        .clickable {
                            // One free place uses the single picker, because the multiple picker
                            // cannot be limited to one item.
                            if (draft.remaining == 1) pickerSingle.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            ) else pickerMulti.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
                ) { Icon(Icons.Filled.Add, null, Modifier.size(20.dp), tint = AppColors.sub); Text("添加", color = AppColors.sub, fontSize = 11.sp) }
            }
        }
        (draft.failureText ?: draft.pickError)?.let { Text(it, color = AppColors.warnDeep, fontSize = 12.sp) }
    }
}

/** 单张缩略图：uploading 菊花 / failed 点重试或警告图标 / 右上角删除钮。 */
@Composable private fun RoutePhotoThumb(slot: ImageUploadSlot, readOnly: Boolean, onRetry: () -> Unit, onDelete: () -> Unit) {
    val scope = rememberCoroutineScope()
    Box(Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)), contentAlignment = Alignment.TopStart) {
        Image(slot.preview.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Uploading covers the preview with a scrim and a spinner. Failed shows a retry tap target
        // or a warning icon. Any other phase leaves the preview bare.
        when (val st = slot.phase) {
            ImageUploadSlot.Phase.Uploading -> Box(Modifier.fillMaxSize().background(AppColors.ink.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(22.dp), color = AppColors.onScrim, strokeWidth = 2.dp)
            }
            is ImageUploadSlot.Phase.Failed -> Box(
                Modifier.fillMaxSize().background(AppColors.ink.copy(alpha = 0.35f)).then(
                    if (st.failure.retryable) Modifier.clickable { scope.launch { slot.upload(onRetry) } } else Modifier,
                ),
                contentAlignment = Alignment.Center,
            ) {
                if (st.failure.retryable) Text("重试", color = AppColors.onScrim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                else Icon(Icons.Filled.Warning, null, Modifier.size(20.dp), tint = AppColors.onScrim)
            }
            else -> {}
        }
        // 上传中不显示删除钮
        if (!readOnly && !slot.isUploading) Box(
            Modifier.align(Alignment.TopEnd).size(28.dp).clickable(onClick = onDelete).padding(4.dp).background(AppColors.ink.copy(alpha = 0.5f), RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Close, "移除这张照片", Modifier.size(14.dp), tint = AppColors.onScrim)
        }
    }
}

/** 路线照片展示：单张按自身宽高比撑满宽度，多张为横向滑动行；点击打开全屏 viewer。 */
@Composable fun RoutePhotosStrip(photos: List<RoutePhoto>) {
    // The early return comes before any state is remembered, so an empty list shows nothing.
    if (photos.isEmpty()) return
    // Null means the viewer is closed; a number is the index of the photo to open.
    var viewerAt by remember { mutableStateOf<Int?>(null) }
    val corner = RoundedCornerShape(12.dp)
    if (photos.size == 1) {
        val p0 = photos[0]
        AsyncImage(
            model = clubImageModel(p0.url), contentDescription = "路线照片 1",
            modifier = Modifier.fillMaxWidth().aspectRatio(p0.getDisplayAspect()).clip(corner).background(AppColors.line).clickable { viewerAt = 0 },
            contentScale = ContentScale.Crop,
        )
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            photos.forEachIndexed { i, p ->
                AsyncImage(
                    model = clubImageModel(p.url), contentDescription = "路线照片 ${i + 1}",
                    modifier = Modifier.height(180.dp).width(180.dp * p.getDisplayAspect()).clip(corner).background(AppColors.line).clickable { viewerAt = i },
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
    // The viewer stays composed while an index is held. Its dismiss callback resets the index to
    // null, which removes the viewer.
    viewerAt?.let { RoutePhotoViewer(photos, it) { viewerAt = null } }
}


/** 全屏 pager viewer：Dialog 承载，横向滑动切图，右上角关闭钮。 */
@Composable private fun RoutePhotoViewer(photos: List<RoutePhoto>, start: Int, onDismiss: () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(modifier = Modifier.fillMaxSize().background(AppColors.ink), contentAlignment = Alignment.TopStart) {
            // The pager opens on the tapped photo. Its page count lambda reads photos.size each
            // time it is asked.
            val state = rememberPagerState(initialPage = start, pageCount = { photos.size })
            HorizontalPager(state = state, modifier = Modifier.fillMaxSize()) { page ->
                ZoomableImage(photos[page].url)
            }
            // The button is declared after the pager, so it is drawn on top of the images.
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(4.dp)) { Icon(Icons.Filled.Close, null) }
        }
    }
}
