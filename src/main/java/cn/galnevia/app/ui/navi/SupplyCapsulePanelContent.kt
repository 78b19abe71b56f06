/*
 * Drives the supply capsule panel card by switching the shared stage state between the row list,
 * confirm and message stages as the card's callbacks fire.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import cn.galnevia.app.navi.SupplyCapsule
import cn.galnevia.app.navi.SupplyViaFlow

/**
 * The caller owns stageState, so each stage change made here persists and recomposes anything that
 * reads it.
 */
@Composable
internal fun SupplyCapsuleHarnessPanelContent(
    rows: List<SupplyCapsule.Row>,
    charge: Boolean,
    stageState: MutableState<SupplyPanelStage>,
) {
    val stage by stageState
    SupplyCapsulePanelCard(
        stage = stage,
        rows = rows,
        charge = charge,
        onPick = { row -> stageState.value = SupplyPanelStage.Confirm(row) },
        onBack = { stageState.value = SupplyPanelStage.Rows },
        onConfirm = { row ->
            val result = if (row.stationKm < 30.0) {
                // Only stations strictly under 30.0 km are added: 29.9 gives ADDED, while exactly
                // 30.0 falls to DEFERRED.
                SupplyViaFlow.Result.ADDED
            } else {
                SupplyViaFlow.Result.DEFERRED
            }
            stageState.value = SupplyPanelStage.Message(SupplyViaFlow.resultText(result))
        },
        onHiFi = {},
        onClose = {
            stageState.value = SupplyPanelStage.Message("可在 我的 › 设置 › 导航 里重新打开")
        },
    )
}
