/*
 * Renders the trip panel as a start row, a drag-reorderable list of via stops, an add-via row with
 * its own search field, and an end row, with a swap key beside the column. The class is itself a
 * composable lambda, so a caller can pass an instance wherever a `@Composable () -> Unit` is
 * expected. All state (the draft, vias, query, focus and browse flags) belongs to the caller and
 * is only read or changed here. Row taps go through rowTap with the tapped slot, and clearing an
 * endpoint empties the query only when that endpoint is the active slot.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.ui.theme.AppColors

/**
 * Each constructor value is kept as a private field and read during every invoke, so changes to
 * the snapshot-backed ones (vias, query, the MutableState flags) recompose the panel.
 */
internal class DestinationPanelBody(
    private val dense: Boolean,
    private val canSwap: Boolean,
    private val draft: TripDraft,
    private val startFix: StartRowModel,
    private val onStartAction: (StartFixAction) -> Unit,
    private val micOf: (TripSlot) -> @Composable () -> Unit,
    private val vias: SnapshotStateList<AiPlanPt>,
    private val rowMin: Float,
    private val onStartEdit: () -> Unit,
    private val focusOnShow: MutableState<Boolean>,
    private val editingFilled: PanelKeep,
    private val fieldFocus: FocusRequester,
    private val query: MutableState<String>,
    private val browsing: PanelKeep,
    private val showInput: Boolean,
    private val keyActions: KeyboardActions,
    private val onFieldFocus: (Boolean) -> Unit,
    private val draggingVia: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val searcher: PoiSearcher,
) : @Composable () -> Unit {
 @Composable
 override fun invoke() {
 // Dense mode narrows the horizontal padding from 12dp to 10dp, while the vertical padding stays
 // at 2dp.
 Row(Modifier.padding(horizontal = if (dense) 10.dp else 12.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
 // The weight gives the slot column all the width left over after the spacer and swap key.
 Column(Modifier.weight(1f)) {
 // ── Row 1 · Start ──
 StartSlotRow(
 startName = draft.start?.name, auto = startFix, highlighted = draft.slot == TripSlot.START, onClick = {
 rowTap(draft, focusOnShow, editingFilled, fieldFocus, TripSlot.START, draft.start != null)
 onStartEdit()
 }, onClear = { draft.start = null; if (draft.slot == TripSlot.START) query.value = ""; browsing.browsing = false }, onAction = onStartAction, input = inputFor(draft, showInput, fieldFocus, keyActions, onFieldFocus, query, focusOnShow, TripSlot.START, draft.start?.name ?: "搜起点(留空 = 我的位置)"), content = micOf(TripSlot.START), dense = dense)
 HorizontalDivider(color = AppColors.line)
 // ── Rows 2..n · Vias (drag-to-reorder) ──
 ReorderableColumn(itemCount = vias.size, onMove = remember(vias) { { f, t -> ReorderMath.moveIn(vias, f, t) } }, onDragging = remember { { draggingVia.value = it } }) { i, _, _ ->
 val via = vias[i]
 // Removing a via here changes the shared list, so ReorderableColumn's itemCount shrinks on the
 // next composition.
 SlotRow(
 AppColors.sub, via.name ?: "", false, true, false, {}, { vias.remove(via) }, minHeight = rowMin.dp)
 }
 // ── Via add ──
 val viaActive = draft.slot == TripSlot.VIA && vias.size < 3
 // Taps are disabled at three vias, and rowTap is passed false because this row never shows a
 // filled value.
 Row(Modifier.fillMaxWidth().background(if (viaActive) AppColors.brand.copy(alpha = .06f) else Color.Transparent).clickable(enabled = vias.size < 3) { rowTap(draft, focusOnShow, editingFilled, fieldFocus, TripSlot.VIA, false) }.heightIn(min = if (dense) 44.dp else 56.dp), verticalAlignment = Alignment.CenterVertically) {
 Icon(Icons.Filled.AddCircleOutline, null, Modifier.size(18.dp), tint = if (vias.size < 3) AppColors.brand else AppColors.sub)
 Spacer(Modifier.size(10.dp))
 // With three vias no input is built, so the row falls through to the "full" label.
 val viaInput = if (vias.size < 3) inputFor(draft, showInput, fieldFocus, keyActions, onFieldFocus, query, focusOnShow, TripSlot.VIA, "搜途经点(我要路过哪儿)") else null
 // If no input is shown, the label follows the count: three or more shows full, zero shows the
 // optional prompt, and one or two ask for another.
 if (viaInput != null) Box(Modifier.weight(1f)) { RowInputField(viaInput) } else Text(if (vias.size >= 3) "途经点已满(3 个)" else if (vias.isEmpty()) "添加途经点(可选)" else "再加一个途经点", Modifier.weight(1f), color = if (vias.size < 3) AppColors.brand else AppColors.sub, fontSize = 14.sp)
 if (vias.size < 3) micOf(TripSlot.VIA)()
 }
 HorizontalDivider(color = AppColors.line)
 // ── Row n+1 · End ──
 SlotRow(
 AppColors.pointEnd, draft.end?.name ?: "去哪儿", true, draft.end != null, draft.slot == TripSlot.END, {
 // Passing whether the end is set lets rowTap tell editing a filled end apart from an empty one.
 rowTap(draft, focusOnShow, editingFilled, fieldFocus, TripSlot.END, draft.end != null)
 }, if (draft.end != null) {
 {
 // Clearing the end also ends browsing, so the panel leaves any browse state tied to the removed
 // point.
 draft.end = null; if (draft.slot == TripSlot.END) query.value = ""; browsing.browsing = false
 }
 } else null, dotSize = ENDPOINT_DOT, minHeight = rowMin.dp, input = inputFor(draft, showInput, fieldFocus, keyActions, onFieldFocus, query, focusOnShow, TripSlot.END, draft.end?.name ?: "去哪儿"), trailing = micOf(TripSlot.END))
 }
 Spacer(Modifier.size(2.dp))
 // Swapping gets the keyboard, focus manager, searcher, vias and query so that swapEnds can reset
 // input state along with the endpoints.
 SwapEndsKey(canSwap) { swapEnds(draft, keyboard, focusManager, searcher, vias, query, editingFilled) }
 }
 }
}
