/*
 * Lays out the rally ride page as a full-size map with a header column and a bottom panel over it,
 * arranged differently for landscape and portrait. In landscape the header and panel share a
 * fixed-width column on the start side, and the map is padded so that it begins just before that
 * column ends. In portrait the panel sits at the bottom and reports its measured height into
 * panelH, which sets the map's bottom padding and whether the floating keys show. showIntercom and
 * expanded are shared states toggled by the children's callbacks.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.ui.common.MAP_PAGE_COLUMN_OVERLAP
import cn.galnevia.app.ui.common.mapPageColumnWidth

internal class RallyMapPageContent(
    private val density: Density,
    private val land: Boolean,
    private val uiState: RallyUiState,
    private val viewModel: RallyViewModel,
    private val stage: RidePageStage,
    private val snapshot: RallySnapshot?,
    private val showIntercom: MutableState<Boolean>,
    private val direction: LayoutDirection,
    private val panelH: MutableState<Dp>,
    private val pageContext: RidePageContext,
    private val title: String,
    private val onBack: () -> Unit,
    private val shot: RidePageShot,
    private val expanded: MutableState<Boolean>,
    private val invite: InviteSendState,
    private val onJoin: () -> Unit,
    private val onNeedLogin: () -> Unit,
    private val imeUp: Boolean,
) {
    @Composable
    operator fun invoke(bos: BoxWithConstraintsScope) {
        val pageHeight = bos.maxHeight
        // The right inset is the union of system bars and display cutout, added to maxWidth before
        // the column width is worked out.
        val rightInset =
            with(density) { WindowInsets.systemBars.union(WindowInsets.displayCutout).getRight(this, direction).toDp() }
        val mapColumnWidth = mapPageColumnWidth(bos.maxWidth + rightInset)

        Box(if (land) {
            // The map starts MAP_PAGE_COLUMN_OVERLAP before the column's end edge, so the column
            // overlaps the map's start edge by that amount.
            Modifier.fillMaxSize().padding(start = mapColumnWidth - MAP_PAGE_COLUMN_OVERLAP)
        } else {
            // The map extends 24dp behind the panel's top edge. A 300dp panel gives 276dp padding,
            // and a 10dp panel is floored to 0dp.
            Modifier.fillMaxSize().padding(bottom = (panelH.value - 24.dp).coerceAtLeast(0.dp))
        }) {
            PageMap(viewModel, pageContext, stage, snapshot, land)
        }
        // riding holds only for a Ready state with the service enabled and riding mode off, during
        // GATHERING or RIDING. It gates the sharing chip in both layouts.
        val riding =
            uiState is RallyUiState.Ready && !viewModel.serviceDisabled && !viewModel.ridingMode && (stage == RidePageStage.GATHERING || stage == RidePageStage.RIDING)
        Column(
            (if (land) Modifier.width(mapColumnWidth) else Modifier.fillMaxWidth().padding(top = 8.dp)).zIndex(if (land) 2f else 0f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PageHeader(viewModel, pageContext, stage, title, onBack, shot.menu, land)
            if (!land && riding && snapshot != null) SharingChip(viewModel, snapshot)
        }

        Column(
            (if (land) with(bos) { Modifier.align(Alignment.TopStart) }.width(mapColumnWidth).fillMaxHeight()
            else with(bos) { Modifier.align(Alignment.BottomCenter) }.fillMaxWidth()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // In portrait the keys show only while the panel is collapsed and under half the page.
            // On an 800dp page, a 390dp panel shows them and a 400dp panel hides them.
            if (!land && !expanded.value && panelH.value < pageHeight * 0.5f) {
                FloatingKeys(viewModel, stage, uiState, showIntercom.value, false, onToggleIntercom = { showIntercom.value = !showIntercom.value })
            }
            PagePanel(
                viewModel,
                pageContext,
                stage,
                snapshot,
                expanded.value,
                { expanded.value = it },
                showIntercom.value,
                invite,
                pageHeight * 0.72f,
                if (land) maxOf(160.dp, pageHeight - 52.dp - 76.dp) else maxOf(180.dp, pageHeight * 0.42f),
                onJoin,
                onNeedLogin,
                land,
                imeUp,
                if (land) Modifier.fillMaxHeight() else Modifier.onSizeChanged { panelH.value = with(density) { it.height.toDp() } },
            )
        }
        if (land) {
            if (riding && snapshot != null) SharingChip(
                viewModel,
                snapshot,
                Modifier.padding(start = mapColumnWidth + 12.dp, top = 12.dp).width(minOf(360.dp, (bos.maxWidth - mapColumnWidth - 24.dp).coerceAtLeast(0.dp))),
            )
            // In landscape the floating keys are always shown, pinned to the bottom-end corner.
            FloatingKeys(
                viewModel,
                stage,
                uiState,
                showIntercom.value,
                true,
                with(bos) { Modifier.align(Alignment.BottomEnd) }.padding(end = 16.dp, bottom = 16.dp),
                onToggleIntercom = { showIntercom.value = !showIntercom.value },
            )
        }
    }
}
