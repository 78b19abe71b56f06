package cn.galnevia.app.ui.navi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import cn.galnevia.app.navi.SupplyCapsule
import cn.galnevia.app.navi.SupplyViaFlow
import cn.galnevia.app.ui.theme.AppColors

// Harness content with canned texts and rows.
// `panel`: false shows three sample pills, true shows the pill with its panel overlay.
// `variant`: picks the row count, charge mode and the initial panel stage.
@Composable
fun BoxWithConstraintsScope.SupplyCapsuleHarnessContent(panel: Boolean, variant: String) {
    // Two fake road lines as background.
    Canvas(Modifier.fillMaxSize()) {
        val a = Offset(0f, size.height * 0.30f)
        val b = Offset(size.width, size.height * 0.44f)
        drawLine(AppColors.line, a, b, strokeWidth = 18f)
        drawLine(
            AppColors.line,
            Offset(size.width * 0.22f, 0f),
            Offset(size.width * 0.48f, size.height),
            strokeWidth = 18f,
        )
    }
    if (!panel) {
        Column(
            modifier = Modifier.align(Alignment.Center).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.End,
        ) {
            SupplyCapsulePill("加油站 23 公里", false, {})
            SupplyCapsulePill("充电站 128 公里", true, {})
            SupplyCapsulePill("加油站就在前面", false, {})
        }
    } else {
        // Only "panel-charge" switches pill and panel to charge mode.
        val charge = variant == "panel-charge"
        // panel0 → no rows, panel1 → one row, anything else → eight rows.
        val rows = remember(variant) {
            val n = when (variant) {
                "panel0" -> 0
                "panel1" -> 1
                else -> 8
            }
            // Only "viaoff" passes false as the third argument.
            supplyFakeRows(n, charge, variant != "viaoff")
        }
        // Initial panel stage chosen by the variant.
        val stageState = remember(variant) {
            // Stage changes made in the panel survive recomposition but reset when the variant
            // changes.
            mutableStateOf<SupplyPanelStage>(
                when (variant) {
                    "result" -> SupplyPanelStage.Message(SupplyViaFlow.resultText(SupplyViaFlow.Result.DEFERRED))
                    "hint" -> SupplyPanelStage.Message("可在 我的 › 设置 › 导航 里重新打开")
                    "confirm" -> SupplyPanelStage.Confirm(rows[1] as SupplyCapsule.Row)
                    else -> SupplyPanelStage.Rows
                },
            )
        }
        // Landscape: pill at the top end; portrait: pill at the bottom center.
        val anchor = if (maxWidth > maxHeight) {
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = maxHeight * 0.4f - 17.dp, end = 73.dp)
        } else {
            Modifier.align(Alignment.BottomCenter).padding(bottom = 89.dp)
        }
        // Falls back to an empty label when text returns null.
        val pillA11y = SupplyCapsule.text(22.6, charge) ?: ""
        // Window bounds of the pill, used to place the panel overlay.
        val pillBounds = remember { mutableStateOf<Rect?>(null) }
        // Bounds arrive only after layout, so the overlay first gets null and recomposes once they
        // are set.
        SupplyCapsulePill(pillA11y, charge, {}, anchor.onGloballyPositioned { pillBounds.value = it.boundsInWindow() })
        PanelOverlay(pillBounds = pillBounds.value, onDismiss = {}) {
            SupplyCapsuleHarnessPanelContent(rows, charge, stageState)
        }
    }
}
