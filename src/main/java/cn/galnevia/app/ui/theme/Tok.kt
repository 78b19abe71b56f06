package cn.galnevia.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 描边 / 底色令牌：按钮与卡片的细线、品牌绿描边与浅绿底。
 */
object Tok {
    /** 细分隔线 / 卡片描边 */
    val Hairline: Color = AppColors.Line

    /** 品牌绿描边 */
    val GreenRim: Color = AppColors.Brand.copy(alpha = 0.35f)

    /** 品牌绿浅底 */
    val GreenFill: Color = AppColors.Brand.copy(alpha = 0.08f)
}
