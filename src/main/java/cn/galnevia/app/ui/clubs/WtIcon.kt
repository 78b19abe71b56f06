package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap

/** 线条小图标。 */
object WtIcon {
    /** 向右的「›」,行尾表示可点进去。 */
    @Composable
    fun Chevron(modifier: Modifier, color: Color, strokeWidth: Float = 1.5f) {
        Canvas(modifier) {
            val w = strokeWidth * density
            drawLine(color, Offset(size.width * 0.35f, size.height * 0.15f), Offset(size.width * 0.7f, size.height * 0.5f), w, StrokeCap.Round)
            drawLine(color, Offset(size.width * 0.7f, size.height * 0.5f), Offset(size.width * 0.35f, size.height * 0.85f), w, StrokeCap.Round)
        }
    }
}
