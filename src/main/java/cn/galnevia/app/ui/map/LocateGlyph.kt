/*
 * Draws the location key's icon in two states on a 24-unit virtual grid scaled to the canvas
 * width, crossfading between them, and provides a preview screen that shows the icon at several
 * sizes and inside surrounding map controls. LocateGlyph hands each crossfade layer's state to
 * drawIdle or drawFollowing. Both of those derive every coordinate and radius as a grid value
 * times iconScale. LocateGlyphHarness stacks labelled sections built from HarnessSection,
 * LocateRow and HarnessRideCluster, and every click handler in it is an empty lambda.
 */
package cn.galnevia.app.ui.map

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

import cn.galnevia.app.ui.common.CapFontScale
import cn.galnevia.app.ui.theme.AppColors

/**
 * 「我的位置」键的图标。
 *
 *   常态 idle           外环(描边)+ 正中实心圆点
 *   跟随 following      指北扇形(纵向渐变填充)+ card 衬边的 brand 实心核
 *
 * 两态之间 Crossfade 180ms。
 */
@Composable
fun LocateGlyph(kind: LocateKind, modifier: Modifier = Modifier, box: Dp = LocateGlyphSpec.BOX) {
    // During the 180ms transition Crossfade draws both the outgoing and the incoming layer. Each
    // layer gets its own state as k, so the branch must switch on k and not on kind, or both
    // layers would show the new shape.
    Crossfade(
        targetState = kind,
        modifier = modifier,
        animationSpec = tween(180),
        label = "locateGlyph",
    ) { k ->
        Canvas(Modifier.size(box)) {
            // The Canvas is square because it uses size(box), so scaling by width alone also fits
            // the height.
            when (k) {
                LocateKind.Idle -> drawIdle(this)
                LocateKind.Following -> drawFollowing(this)
            }
        }
    }
}

// 格网缩放:24 格虚拟画布 → 画布尺寸
private fun DrawScope.iconScale(): Float = size.width / 24f

/**
 * Draws the idle shape centred at grid (12,12), the middle of the box: a stroked ring, then a
 * filled dot in the same ink colour. With a 24dp box at density 2, the canvas is 48px wide and s =
 * 2.
 */
private fun drawIdle(drawScope: DrawScope) {
    with(drawScope) {
        val s = iconScale()
        val cx = 12f * s; val cy = 12f * s
        // A stroke straddles its radius, so the ring reaches half its stroke width beyond RING_R
        // on each side.
        drawCircle(
            color = AppColors.ink,
            radius = LocateGlyphSpec.RING_R * s,
            center = Offset(cx, cy),
            style = Stroke(width = LocateGlyphSpec.RING_STROKE * s),
        )
        drawCircle(color = AppColors.ink, radius = LocateGlyphSpec.IDLE_DOT_R * s, center = Offset(cx, cy))
    }
}

/**
 * Draws the following shape: a wedge opening upward from a core lowered to grid y=17, which leaves
 * room for the wedge above it. The core is drawn last so it sits over the wedge's point.
 */
private fun drawFollowing(drawScope: DrawScope) {
    with(drawScope) {
        val s = iconScale()
        val cx = 12f * s; val cy = 17f * s
        val outer = LocateGlyphSpec.FAN_R * s
        // tipY is the arc's highest point, straight above the centre, and serves as the far end of
        // the gradient.
        val tipY = cy - outer          // 扇顶 y=4 格
        val halfAngle = 34.0
        // Canvas angles run clockwise from the +x axis because y grows downward, so -90° points
        // straight up. The left edge is -124°, and a 68° sweep ends at -56°, the right edge.
        val leftDeg = -90.0 - halfAngle
        // 指北扇(朝上,填充;底部衔接中心,张角 ±34°)
        val fan = Path().apply {
            moveTo(cx, cy)
            val a1 = Math.toRadians(leftDeg)
            // This places the start of the left edge on the circle. cos(-124°) ≈ -0.56 and
            // sin(-124°) ≈ -0.83, so the point lies up and to the left of the centre.
            lineTo(cx + outer * cos(a1).toFloat(), cy + outer * sin(a1).toFloat())
            // The arc starts at the point the line just reached, so forceMoveTo = false continues
            // the path without a gap.
            arcTo(
                rect = Rect(cx - outer, cy - outer, cx + outer, cy + outer),
                startAngleDegrees = leftDeg.toFloat(),
                sweepAngleDegrees = 2 * halfAngle.toFloat(),
                forceMoveTo = false,
            )
            // close adds the straight right edge from the arc's end back to the centre, which
            // completes the wedge.
            close()
        }
        // The gradient runs from cy (fraction 0) up to tipY (fraction 1). FAN_ALPHA_APEX therefore
        // colours the centre end, FAN_ALPHA_TOP colours the tip, and FAN_ALPHA_MID falls halfway
        // along that vertical span.
        drawPath(
            path = fan,
            brush = Brush.verticalGradient(
                0f to AppColors.brand.copy(alpha = LocateGlyphSpec.FAN_ALPHA_APEX),
                0.5f to AppColors.brand.copy(alpha = LocateGlyphSpec.FAN_ALPHA_MID),
                1f to AppColors.brand.copy(alpha = LocateGlyphSpec.FAN_ALPHA_TOP),
                startY = cy,
                endY = tipY,
            ),
        )
        // 核:衬边(card)+ 实心核(brand)
        drawCircle(color = AppColors.card, radius = 4f * s, center = Offset(cx, cy))
        // The card disc of radius 4 units is painted over the wedge's apex first. Wherever
        // FOLLOW_DOT_R is smaller, that disc shows as a rim around the brand core.
        drawCircle(color = AppColors.brand, radius = LocateGlyphSpec.FOLLOW_DOT_R * s, center = Offset(cx, cy))
    }
}

/**
 * Preview screen: a scrolling column over a gradient background, with sections spaced 12dp apart
 * and inset below the status bar.
 */
@Composable
fun LocateGlyphHarness() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(AppColors.thumbGradientStart, AppColors.thumbGradientEnd),
                ),
            )
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CapFontScale(1.3f) {
            Text(
                "LocateGlyph",
                color = AppColors.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        HarnessSection("键内 1×(46dp 圆键,MapRoundButton)")
        LocateRow { kind ->
            MapRoundButton("我的位置", onClick = {}) { LocateGlyph(kind) }
        }

        // The border is passed through LocateGlyph's modifier to the Crossfade, so it outlines the
        // box the icon is drawn in.
        HarnessSection("裸字形 1×(24 盒,虚线 = 盒边)")
        LocateRow { kind ->
            LocateGlyph(
                kind,
                modifier = Modifier
                    .border(0.5.dp, AppColors.dim.copy(alpha = 0.6f), RoundedCornerShape(3.dp)),
            )
        }

        // Tripling the box triples s, so each grid unit becomes 3dp.
        HarnessSection("3× 放大(1 格 = 1 单位)")
        LocateRow(gap = 8.dp) { kind ->
            LocateGlyph(kind, box = LocateGlyphSpec.BOX * 3)
        }

        HarnessSection("首页右列:我的位置 (常态 ⊙ / 跟随朝向)")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Both keys are compact and differ only in following. They are pushed to the row's
            // end.
            LocateKey(following = false, compact = true, onClick = {})
            LocateKey(following = true, compact = true, onClick = {})
        }

        HarnessSection("录制页右下:指北小标 + 状态胶囊 + 键(地图转过 30°)")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.End),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Shows the same cluster in both states. headingUp = true gives a 30° badge bearing
            // and the wedge icon; false gives 0° and the idle icon.
            HarnessRideCluster(headingUp = true)
            HarnessRideCluster(headingUp = false)
        }

        Spacer(Modifier.size(24.dp))
    }
}

@Composable
private fun HarnessSection(text: String) {
    CapFontScale(1.3f) {
        Text(
            text,
            color = AppColors.sub,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Calls content once for Idle and then once for Following, each inside a column that puts its
 * caption underneath. The 52dp minimum width keeps the two captions from squeezing together.
 */
@Composable
private fun LocateRow(
    gap: Dp = 14.dp,
    content: @Composable (LocateKind) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Bottom,
    ) {
        listOf(
            LocateKind.Idle to "⊙ idle",
            LocateKind.Following to "扇形 following",
        ).forEach { (kind, label) ->
            Column(
                modifier = Modifier.widthIn(min = 52.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                content(kind)
                CapFontScale(1.3f) {
                    Text(
                        label,
                        color = AppColors.sub,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

@Composable
private fun HarnessRideCluster(headingUp: Boolean) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        // The badge sits above the chip and button row, and both are right-aligned by the column's
        // End alignment.
        RideCompassBadge(bearingDeg = if (headingUp) 30f else 0f)
        Row(
            horizontalArrangement = Arrangement.spacedBy(RideMapHeading.GAP),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HeadingChip(headingUp = headingUp)
            MapRoundButton(
                "地图方向",
                onClick = {},
            ) {
                // 地图转向跟随(=朝向跟随)→ 定位 Glyph 亦跟随形(扇)
                LocateGlyph(if (headingUp) LocateKind.Following else LocateKind.Idle)
            }
        }
    }
}
