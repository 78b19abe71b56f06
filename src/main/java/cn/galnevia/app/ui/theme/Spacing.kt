package cn.galnevia.app.ui.theme

import androidx.compose.ui.unit.dp

/** 间距档位。 */
object Spacing {
    val xs = 4.dp
    val md = 12.dp
}
