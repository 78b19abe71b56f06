/*
 * Holds one statistic for display: a text value, its label, an optional unit and a color that
 * defaults to AppColors.ink.
 */
package cn.galnevia.app.ui.common

import androidx.compose.ui.graphics.Color

import cn.galnevia.app.ui.theme.AppColors

/** 统计项 —— value 为 null → 占位态。 */
data class StatItem(val value: String?, val label: String, val unit: String? = null, val color: Color = AppColors.ink) {
    companion object { fun placeholder(label: String, unit: String? = null) = StatItem(null, label, unit) }
}
