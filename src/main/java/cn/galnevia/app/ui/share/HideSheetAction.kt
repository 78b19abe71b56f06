/*
 * Hides the sheet by suspending until its state's hide call returns.
 */
package cn.galnevia.app.ui.share

import androidx.compose.material3.SheetState

/**
 * 把 sheet 收起。
 */
private suspend fun hideSheet(sheetState: SheetState) {
    sheetState.hide()
}
