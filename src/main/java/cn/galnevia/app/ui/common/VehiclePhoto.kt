/*
 * Shows a vehicle photo in a slot with a 1.5 aspect ratio. The slot width in pixels picks a size
 * bucket, and the file path, version and bucket together form the key into one process-wide cache
 * of decoded bitmaps. Remembered state, the fade animation and the decode effect are all keyed on
 * that string. The overload that takes an id reads the file and version from the photo store and
 * passes them to the overload that takes a file.
 */
package cn.galnevia.app.ui.common

import android.util.LruCache
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.PhotoCodec
import cn.galnevia.app.data.VehiclePhotoStore
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 车辆照片缩略图。
 *
 * 解码放后台线程,按请求尺寸所在的像素桶做 [PhotoCodec] 降采样;进程内 LRU 缓存避免
 * 重复解码;出图后做一次淡入。
 *
 * 占位态 [AppColors.card] + 描边,并清空 semantics。
 */

// 总容量 16 MB,按 ARGB_8888 (4 byte/px) 估算每张位图大小
private val cache = object : LruCache<String, ImageBitmap>(16 * 1024 * 1024) {
    // Example: a 1200×800 bitmap counts 3,840,000 of the 16,777,216 budget, so four such bitmaps
    // fit before the least recently used entry is evicted.
    override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 4
}

// 签名(文件路径 + 版本 + 像素桶)变化时重建状态并重启 LaunchedEffect。
@Composable
fun VehiclePhoto(
    file: File?,
    version: Int,
    modifier: Modifier = Modifier,
) {
    // 占位态用 card 色 + 描边;清空 semantics。Image 仅在拿到位图后才挂,透明度从 0 淡入。
    val shape = RoundedCornerShape(10.dp)
    BoxWithConstraints(
        modifier = modifier
            .aspectRatio(1.5f)
            .clip(shape)
            .background(AppColors.card)
            .border(0.5.dp, AppColors.line, shape)
            .clearAndSetSemantics { },
    ) {
        // 取目标 decode 尺寸:maxWidth 换算为像素后归入像素桶。
        val density = LocalDensity.current
        // Example: a 180 dp wide slot at density 2.0 gives 360 px, which falls in the 400 bucket.
        val targetPx = with(density) { maxWidth.roundToPx() }
        val sig = "${file?.path}#$version@${bucket(targetPx)}"
        // 命中缓存即同步拿到位图,直接以完全不透明显示。
        val ready = remember(sig) { mutableStateOf(cache.get(sig)) }
        // Starts at 1 on a cache hit, so nothing flashes. Otherwise it starts at 0 and stays there
        // until a decode succeeds.
        val loadAlpha = remember(sig) { Animatable(if (ready.value != null) 1f else 0f) }
        // 后台解码协程;sig 变化或离开 Composition 时自动取消。
        LaunchedEffect(sig) {
            // When the file is null, nothing is decoded and only the placeholder box is drawn.
            if (ready.value != null) return@LaunchedEffect
            val f = file ?: return@LaunchedEffect
            val decoded = withContext(Dispatchers.IO) {
                PhotoCodec.decodeSampled(f, bucket(targetPx))?.asImageBitmap()
            }
            // A null decode caches nothing and keeps the placeholder, so a later composition with
            // this key tries again.
            if (decoded != null) {
                // The bitmap goes into the cache before the state is set, so other slots with the
                // same key hit the cache even if this effect is cancelled during the fade.
                cache.put(sig, decoded)
                ready.value = decoded
                loadAlpha.animateTo(1f)
            }
        }

        ready.value?.let { bmp ->
            Image(
                bitmap = bmp,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(loadAlpha.value),
                contentScale = ContentScale.Crop, // 填满槽位,裁掉多余部分
            )
        }
    }
}

// 便捷 overload:从 VehiclePhotoStore 取 file 与 version。
@Composable
fun VehiclePhoto(
    vehicleId: String,
    modifier: Modifier = Modifier,
) {
    // A null version is keyed as 0.
    VehiclePhoto(
        file = VehiclePhotoStore.file(vehicleId),
        version = VehiclePhotoStore.version(vehicleId) ?: 0,
        modifier = modifier,
    )
}

/**
 * 把目标像素尺寸归入 200/400/800/1200 四档桶位,同档尺寸共用缓存签名。
 */
private fun bucket(px: Int): Int = when {
    // Example: 201 px maps to 400 and 801 px maps to 1200. Widths above 1200 also use 1200.
    px <= 200 -> 200
    px <= 400 -> 400
    px <= 800 -> 800
    else -> 1200
}
