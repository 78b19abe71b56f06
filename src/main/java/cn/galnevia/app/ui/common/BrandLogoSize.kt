package cn.galnevia.app.ui.common

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 统一的徽底直径档位。
 */
object BrandLogoSize {
    /** 主列表：44dp。 */
    val row = 44.dp
    /** 网格：46dp。 */
    val grid = 46.dp
    /** 详情页 hero：64dp。 */
    val hero = 64.dp
    /** 提示：30dp。 */
    val hint = 30.dp
}
