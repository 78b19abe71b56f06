/*
 * Shows the given tooltip state, suspending until show() returns.
 */
package cn.galnevia.app.ui.common

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TooltipState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun 解读气泡显示(tip: TooltipState) { tip.show() }
