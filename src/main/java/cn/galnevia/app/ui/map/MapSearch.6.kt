/*
 * Turns trip-planner panel input into route state. Picked places fill the start, via or end slot
 * of a shared TripDraft, and swaps change that same draft. The functions share the draft, the via
 * list, the query text, the PanelKeep flags and the PoiSearcher, and most of them clear the query
 * and the searcher when they finish. Row taps and mic presses choose the active slot first, so
 * inputFor shows a text field only on that slot's row. The file also adds a modifier that hides
 * the keyboard on taps on empty space, and a composable swap button.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.SearchHistory
import cn.galnevia.app.data.VoiceTarget
import cn.galnevia.app.ui.theme.AppColors

/** 密集槽位行的最小高度。 */
val DENSE_ROW_MIN_H = 40.dp

/**
 * 语音识别结果写入：交给 [writeSpoken]，由它回写「已说出文本」和查询框。
 */
private fun speakInto(
    searcher: PoiSearcher,
    query: MutableState<String>,
    spoken: MutableState<String>,
    text: String
) {
    // Null values passed back through either setter become an empty string, so neither state ever
    // holds null.
    writeSpoken(text, query.value, searcher, { spoken.value = it.orEmpty() }, { query.value = it.orEmpty() })
}

/**
 * 把选中的地点填进当前槽位：起点填完转到终点；途经点最多 3 个；
 * 终点填完记入搜索历史。填完清空查询并收起浏览；终点已定时收起键盘。
 */
internal fun fill(
    draft: TripDraft,
    vias: SnapshotStateList<AiPlanPt>,
    searcher: PoiSearcher,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    keep: PanelKeep,
    history: MutableState<List<SearchHistory.Entry>>,
    query: MutableState<String>,
    name: String,
    lat: Double,
    lng: Double
) {
    val pt = AiPlanPt(lat, lng, name)
    // Start moves the cursor to End and Via returns to End, but End keeps it on End, so later
    // picks overwrite the destination.
    when (draft.slot) {
        TripSlot.START -> {
            draft.start = pt
            draft.slot = TripSlot.END
            keep.editingFilled = false
        }
        TripSlot.VIA -> {
            // With three vias already listed, a fourth pick is dropped without notice, but the
            // slot still moves to End.
            if (vias.size < 3) {
                vias.add(pt)
            }
            draft.slot = TripSlot.END
            keep.editingFilled = false
        }
        TripSlot.END -> {
            draft.end = pt
            keep.editingFilled = false
            SearchHistory.record(SearchHistory.Entry(name, lat, lng))
            // Only destinations are recorded, and the list is re-read from SearchHistory so the UI
            // state matches the store after recording.
            history.value = SearchHistory.all()
        }
    }
    // Every slot ends by clearing the query, the search results and browse mode.
    query.value = ""
    searcher.clear()
    keep.browsing = false
    // The keyboard stays up after a start or via pick while no end is set, so the user can keep
    // typing the next place.
    if (draft.end != null) {
        keyboard?.hide()
        focusManager.clearFocus()
    }
}

/** 起终点互换（途经点顺序一并反转）；起点或终点未定时不做任何事。 */
internal fun swapEnds(
    draft: TripDraft,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    searcher: PoiSearcher,
    vias: SnapshotStateList<AiPlanPt>,
    query: MutableState<String>,
    keep: PanelKeep
) {
    // The function returns before any side effect when either end is missing, so a half-filled
    // draft is left as it was.
    val start = draft.start ?: return
    val end = draft.end ?: return
    keyboard?.hide()
    focusManager.clearFocus()
    query.value = ""
    searcher.clear()
    draft.start = end
    draft.end = start
    // Reversing keeps the trip in order when travelled backwards: A→[X,Y]→B becomes B→[Y,X]→A.
    vias.reverse()
    keep.editingFilled = false
    keep.browsing = false
}

/** 点按槽位行：切到该槽位并请求输入焦点（焦点请求失败时忽略）。 */
internal fun rowTap(
    draft: TripDraft,
    focusWanted: MutableState<Boolean>,
    keep: PanelKeep,
    focusRequester: FocusRequester,
    slot: TripSlot,
    filled: Boolean
) {
    // This is set before the request because inputFor passes it into RowInput, so a field composed
    // later can still claim focus.
    focusWanted.value = true
    draft.slot = slot
    keep.editingFilled = filled
    // requestFocus can throw when the requester isn't attached, for example before inputFor has
    // built the field for this slot.
    runCatching { focusRequester.requestFocus() }
}

/** 槽位行右侧的麦克风按钮；按下时先切到该槽位，起点槽位还会进入编辑。 */
internal fun micFor(
    dense: Boolean,
    draft: TripDraft,
    onStartEdit: () -> Unit,
    micTap: (VoiceTarget) -> Unit,
    keep: PanelKeep,
    slot: TripSlot
): @Composable () -> Unit = {
    VoiceMicButton(
        slot.voiceTarget,
        {
            // editingFilled is reset only when switching slots, so pressing the mic on the current
            // slot keeps its edit state.
            if (draft.slot != slot) {
                draft.slot = slot
                keep.editingFilled = false
            }
            if (slot == TripSlot.START) {
                onStartEdit()
            }
            micTap(slot.voiceTarget)
        },
        size = if (dense) 44.dp else 56.dp
    )
}

/** 仅当前槽位且处于编辑中时，该行才显示输入框。 */
internal fun inputFor(
    draft: TripDraft,
    editing: Boolean,
    focusRequester: FocusRequester,
    keyboardActions: KeyboardActions,
    onFocusChanged: (Boolean) -> Unit,
    query: MutableState<String>,
    focusWanted: MutableState<Boolean>,
    slot: TripSlot,
    placeholder: String
): RowInput? {
    // A row that isn't the active slot, or a panel that isn't editing, gets null and shows no
    // field.
    if (draft.slot == slot && editing) {
        return RowInput(
            query.value,
            { query.value = it },
            placeholder,
            focusRequester,
            keyboardActions,
            focusWanted.value,
            onFocusChanged
        )
    }
    return null
}

/** 点到空白处（未被子元素消费的点按）时回调，用来收起键盘。 */
internal fun Modifier.blankTapHidesKeyboard(onBlankTap: () -> Unit): Modifier =
    pointerInput(Unit) {
        awaitEachGesture {
            awaitFirstDown()
            // A cancelled gesture gives null, and taps handled by children such as clickable rows
            // come back consumed, so neither triggers the callback.
            val up = waitForUpOrCancellation()
            if (up != null && !up.isConsumed) {
                onBlankTap()
            }
        }
    }

@Composable
internal fun SwapEndsKey(enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(36.dp, 44.dp)
            .semantics { contentDescription = "起点终点互换" }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The Box's semantics carry the label, so the icon's null description avoids a second
        // announcement, and the lower alpha marks the disabled state.
        Icon(
            Icons.Filled.SwapVert,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (enabled) AppColors.brand else AppColors.sub.copy(alpha = 0.45f)
        )
    }
}
