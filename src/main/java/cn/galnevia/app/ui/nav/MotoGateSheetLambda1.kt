package cn.galnevia.app.ui.nav

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

/** 开通会员按钮的文字。 */
internal val motoGateSheetLambda1: @Composable RowScope.() -> Unit = {
    Text(
        "开通会员",
        color = AppColors.brand,
        fontSize = 12.sp,
    )
}
