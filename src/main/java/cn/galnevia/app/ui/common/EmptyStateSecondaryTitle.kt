package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/**
 * 二级空状态标题。
 */
@Composable
fun RowScope.EmptyStateSeco标题(二级标题: String) { Text(二级标题, color = AppColors.brand, fontSize = 13.sp) }
