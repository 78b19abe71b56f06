/*
 * Shows one remote image fitted to its bounds. It can be pinch-zoomed between 1x and 4x, dragged
 * while zoomed, and reset or doubled by a double tap. Scale and offset are state keyed on the url,
 * so a new image starts unzoomed. The graphicsLayer applies them at draw time without a new
 * layout.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import cn.galnevia.app.ui.clubs.clubImageModel
import coil.compose.AsyncImage

/**
 * 可双指缩放、拖动的整图（1–4 倍）；双击在原大与 2 倍之间切换。
 */
@Composable
fun ZoomableImage(url: String, modifier: Modifier = Modifier) {
    var scale by remember(url) { mutableFloatStateOf(1f) }
    var offset by remember(url) { mutableStateOf(Offset.Zero) }
    AsyncImage(
        model = clubImageModel(url),
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier = modifier
            .fillMaxSize()
            .pointerInput(url) {
                // A double tap at any zoom above 1x goes back to 1x and recenters the image. From
                // 1x it goes to 2x with the offset still at zero.
                detectTapGestures(onDoubleTap = {
                    if (scale > 1f) { scale = 1f; offset = Offset.Zero } else scale = 2f
                })
            }
            // Pans are taken only when zoomed in: at 1x a one-finger drag is left unconsumed, so the
            // pager can take horizontal swipes.
            .transformable(rememberTransformableState { zoom, pan, _ ->
                scale = (scale * zoom).coerceIn(1f, 4f)
                // At 1x the image is back in place.
                offset = if (scale == 1f) Offset.Zero else offset + pan
            }, canPan = { scale > 1f })
            .graphicsLayer {
                // Scaling is around the layer's default center origin, and the translation is
                // applied unscaled, so a 100 px pan moves the image 100 px at any zoom.
                scaleX = scale; scaleY = scale
                translationX = offset.x; translationY = offset.y
            },
    )
}
