package cn.galnevia.app.ui.common

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 照片裁剪：固定比例的取景框（横图 3:2，[portrait] 时 2:3），双指缩放、拖动照片调整取景；
 * 「使用」回调取景框在原图像素坐标中的区域 [onApply]，「取消」为 [onDismiss]。
 */
@Composable
fun PhotoCropSheet(bitmap: Bitmap, portrait: Boolean, onDismiss: () -> Unit, onApply: (RectF) -> Unit) {
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    // The frame's area in bitmap pixels, written on every layout of the crop view.
    val crop = remember { arrayOfNulls<RectF>(1) }
    Dialog(onDismissRequest = onDismiss, properties = fullScreenDialogProperties) {
        FullScreenDialogWindow()
        Column(Modifier.fillMaxSize().background(Color.Black).statusBarsPadding().navigationBarsPadding()) {
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                val density = LocalDensity.current
                val viewW = with(density) { maxWidth.toPx() }
                val viewH = with(density) { maxHeight.toPx() }
                // The frame: the largest rectangle of the target aspect inside the view, less a margin.
                val aspect = if (portrait) 2f / 3f else 3f / 2f
                val room = Size(viewW - 48f, viewH - 48f)
                val frame = if (room.width / room.height > aspect) Size(room.height * aspect, room.height) else Size(room.width, room.width / aspect)
                val frameTl = Offset((viewW - frame.width) / 2f, (viewH - frame.height) / 2f)
                // Smallest scale at which the photo still covers the whole frame.
                val minScale = max(frame.width / bitmap.width, frame.height / bitmap.height)
                var scale by remember(bitmap, portrait, viewW, viewH) { mutableFloatStateOf(minScale) }
                var topLeft by remember(bitmap, portrait, viewW, viewH) {
                    mutableStateOf(Offset(frameTl.x + (frame.width - bitmap.width * minScale) / 2f, frameTl.y + (frame.height - bitmap.height * minScale) / 2f))
                }
                fun clamp(tl: Offset, s: Float): Offset = Offset(
                    tl.x.coerceIn(frameTl.x + frame.width - bitmap.width * s, frameTl.x),
                    tl.y.coerceIn(frameTl.y + frame.height - bitmap.height * s, frameTl.y),
                )
                Canvas(
                    Modifier.fillMaxSize().pointerInput(bitmap, portrait, viewW, viewH) {
                        detectTransformGestures { centroid, pan, zoom, _ ->
                            val s = (scale * zoom).coerceIn(minScale, minScale * 6f)
                            // Zoom about the gesture centre, then pan.
                            val tl = centroid - (centroid - topLeft) * (s / scale) + pan
                            scale = s
                            topLeft = clamp(tl, s)
                        }
                    },
                ) {
                    drawImage(
                        image,
                        dstOffset = IntOffset(topLeft.x.roundToInt(), topLeft.y.roundToInt()),
                        dstSize = IntSize((bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt()),
                    )
                    val r = Rect(frameTl, frame)
                    clipRect(r.left, r.top, r.right, r.bottom, ClipOp.Difference) { drawRect(Color.Black.copy(alpha = 0.55f)) }
                    drawRect(Color.White, r.topLeft, r.size, style = Stroke(1.dp.toPx()))
                }
                crop[0] = RectF(
                    (frameTl.x - topLeft.x) / scale, (frameTl.y - topLeft.y) / scale,
                    (frameTl.x + frame.width - topLeft.x) / scale, (frameTl.y + frame.height - topLeft.y) / scale,
                )
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.weight(1f)) { WildSecondaryButton("取消", onDismiss, height = 46.dp) }
                Box(Modifier.weight(1f)) { WildPrimaryButton("使用", { crop[0]?.let(onApply) }, height = 46.dp) }
            }
        }
    }
}
