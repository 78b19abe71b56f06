/*
 * Renders four click-only entry rows for the settings screen. The guide and document rows only
 * write into caller-owned state (showGuide, doc), and the feedback row calls onFeedback, so the
 * caller decides what to show.
 */
package cn.galnevia.app.ui.me

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.galnevia.app.ui.common.EntryRow
import cn.galnevia.app.ui.onboarding.PolicyDoc

/** 设置页中段入口 (使用指南/反馈/隐私政策/用户协议) —— 纯点击入口。 */
@Composable
internal fun SettingsEntryRows(onFeedback: () -> Unit, showGuide: MutableState<Boolean>, doc: MutableState<PolicyDoc?>) {
  EntryRow(Icons.AutoMirrored.Filled.MenuBook, "使用指南", onClick = { showGuide.value = true })
  EntryRow(Icons.AutoMirrored.Filled.Chat, "反馈", onClick = onFeedback)
  // The PolicyDoc value chosen here selects which document the caller displays.
  EntryRow(Icons.Filled.Description, "隐私政策", onClick = { doc.value = PolicyDoc.PRIVACY })
  EntryRow(Icons.Filled.Description, "用户协议", onClick = { doc.value = PolicyDoc.AGREEMENT })
}
