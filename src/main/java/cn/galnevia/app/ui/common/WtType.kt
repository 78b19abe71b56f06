package cn.galnevia.app.ui.common

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 字号档位：各页统一从这里取 [TextStyle]，颜色由调用处给。
 */
object WtType {
    /** 页标题 */
    val headline = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)

    /** 卡片 / 弹窗标题 */
    val title = TextStyle(fontSize = 17.sp, lineHeight = 23.sp, fontWeight = FontWeight.SemiBold)

    /** 分组标题 */
    val section = TextStyle(fontSize = 15.sp, lineHeight = 21.sp, fontWeight = FontWeight.SemiBold)

    /** 正文 */
    val body = TextStyle(fontSize = 15.sp, lineHeight = 21.sp)

    /** 次级正文 / 说明 */
    val sub = TextStyle(fontSize = 13.sp, lineHeight = 19.sp)

    /** 小号正文 */
    val bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)

    /** 注释 */
    val caption = TextStyle(fontSize = 12.sp, lineHeight = 17.sp)

    /** 小标签 */
    val labelSmall = TextStyle(fontSize = 11.sp, lineHeight = 15.sp, fontWeight = FontWeight.Medium)

    /** 最小字 */
    val micro = TextStyle(fontSize = 11.sp, lineHeight = 15.sp)

    /** 按钮文字 */
    val action = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)

    /** 骑行里程大数字 */
    val rideDistance = TextStyle(fontSize = 40.sp, lineHeight = 44.sp, fontWeight = FontWeight.Bold)
}

/** 页面尺寸。 */
object WtMetrics {
    /** 页面左右边距 */
    val page = 16.dp
}
