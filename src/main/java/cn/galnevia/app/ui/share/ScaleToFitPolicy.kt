/*
 * Measures the only child at its natural size, then shrinks it evenly, never enlarging, so the
 * whole card fits the incoming bounds.
 */
package cn.galnevia.app.ui.share

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/**
 * 以不受约束的自然尺寸测量内层数据卡，再把整幅按比例缩到 ≤1 放进可用框内
 * （竖屏时宽度限制生效；横屏时高度约束把整卡缩小，避免顶/底被裁）。
 * 缩放在 Layer 上做，原点为左上角。
 */
internal val ScaleToFitPolicy = MeasurePolicy { measurables, constraints ->
    val p = measurables.first().measure(Constraints())
    // The smaller ratio, capped at 1: a 1000×2000 card in a 900×1200 box gives min(0.9, 0.6) =
    // 0.6, so the layout reports 600×1200.
    val s = minOf(1f, minOf(constraints.maxWidth / p.width.toFloat(), constraints.maxHeight / p.height.toFloat()))
    layout((p.width * s).roundToInt(), (p.height * s).roundToInt()) {
        p.placeWithLayer(0, 0) {
            scaleX = s
            scaleY = s
            transformOrigin = TransformOrigin(0f, 0f)
        }
    }
}
