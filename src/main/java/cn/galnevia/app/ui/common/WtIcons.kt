/*
 * Holds icons built in code as ImageVector, each on a 24 by 24 viewport shown at 24dp.
 */
package cn.galnevia.app.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * 项目内置图标。用纯 [ImageVector] 构建。
 */
object WtIcons {

    /** 王冠。 */
    val crown: ImageVector by lazy {
        // The lazy delegate builds the crown once on first access and reuses it after that.
        ImageVector.Builder(
            name = "WtCrown",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // Crown body: a seven-point outline with three peaks, the tallest at x 12, above a
            // flat base at y 17.2, filled white.
            path(fill = SolidColor(Color.White)) {
                moveTo(2.2f, 7.2f)
                lineTo(6.4f, 11.4f)
                lineTo(12f, 3.6f)
                lineTo(17.6f, 11.4f)
                lineTo(21.8f, 7.2f)
                lineTo(20.1f, 17.2f)
                lineTo(3.9f, 17.2f)
                close()
            }
            // Band under the crown: a rectangle from y 18.8 to 21, leaving a gap of 1.6 below the
            // body.
            path(fill = SolidColor(Color.White)) {
                moveTo(4.2f, 18.8f)
                lineTo(19.8f, 18.8f)
                lineTo(19.8f, 21f)
                lineTo(4.2f, 21f)
                close()
            }
        }.build()
    }
}
