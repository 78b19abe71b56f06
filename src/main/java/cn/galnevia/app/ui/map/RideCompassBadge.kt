/*
 * Two small overlays for the ride map. One is a round north badge whose needle glyph is rotated by
 * the negated map bearing. The other is a pill that shows the heading mode text, with its font
 * scale capped.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/** 骑行地图角上的指北小标：针随地图旋转 [bearingDeg] 反转，始终指北。 */
@Composable
fun RideCompassBadge(bearingDeg: Float) {
    Surface(
        Modifier.size(RideMapHeading.BADGE).semantics { contentDescription = "指北" },
        shape = CircleShape,
        color = AppColors.card,
        shadowElevation = 2.dp,
        border = BorderStroke(0.5.dp, AppColors.line.copy(alpha = 0.6f)),
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The rotation is the opposite of the bearing. For example, when the map is turned 90°
            // the needle is turned -90°, so it stays pointed north.
            CompassGlyph(kind = CompassKind.Needle, rotation = { -bearingDeg }, box = RideMapHeading.BADGE_GLYPH)
        }
    }
}

/** 方向键旁的状态小签：「车头朝上 / 北朝上」，字号放大封顶 [RideMapHeading.FONT_SCALE_MAX]。 */
@Composable
fun HeadingChip(headingUp: Boolean) {
    val base = LocalDensity.current
    // Only fontScale is replaced and the screen density is kept. A user scale below the cap passes
    // through unchanged, and anything above it is clamped, so the 12.sp label grows no larger than
    // 12 times the cap.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density, minOf(base.fontScale, RideMapHeading.FONT_SCALE_MAX)),
    ) {
        // RoundedCornerShape(50) means 50 percent corners, which gives a stadium shape at any
        // label width.
        Surface(shape = RoundedCornerShape(50), color = AppColors.card, shadowElevation = 2.dp) {
            Text(
                RideMapHeading.stateText(headingUp),
                Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                color = AppColors.ink,
                fontSize = 12.sp,
            )
        }
    }
}
