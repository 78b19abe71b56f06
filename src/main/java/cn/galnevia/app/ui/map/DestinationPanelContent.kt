/*
 * Lays out the body of the destination panel as one vertical column. At the top is a scrollable
 * area with a capped height. It holds the optional title bar, the input body, the voice dialog and
 * the travel preferences. Below it come the go button and then either the list area or an empty
 * filler. Every input arrives through the constructor. invoke takes the BoxWithConstraints scope
 * so the panel's own height can size the upper area, and most blocks depend on goEnd, floatOn and
 * compact.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.VoiceTarget
import cn.galnevia.app.ui.theme.AppColors

/** 去哪儿面板的正文区：标题、起终点输入区、出行偏好、出发按钮与列表区。 */
internal class DestinationPanelContent(
    private val goEnd: AiPlanPt?,
    private val floatOn: Boolean,
    private val landscapePanel: Boolean,
    private val goButton: @Composable (AiPlanPt) ->
        Unit,
    private val floatList: Boolean,
    private val blankBelow: State<() -> Unit>,
    private val listArea: @Composable (Modifier) ->
        Unit,
    private val draggingVia: MutableState<Boolean>,
    private val compact: Boolean,
    private val onCancel: () -> Unit,
    private val voice: VoiceController,
    private val imeVisible: Boolean,
    private val avoidCongestion: Boolean,
    private val onAvoidCongestionChange: (Boolean
    ) -> Unit,
    private val carMode: Boolean,
    private val onCarModeChange: (Boolean
    ) -> Unit,
    private val loggedIn: Boolean,
    private val motoEngine:
        cn.galnevia.app.navi.NaviEngine.MotoEngine,
    private val draft: TripDraft,
    private val dense: Boolean,
    private val onStartEdit: () -> Unit,
    private val micTap: (VoiceTarget) ->
        Unit,
    private val editingFilled: PanelKeep,
    private val canSwap: Boolean,
    private val startFix: StartRowModel,
    private val onStartAction:
        (StartFixAction) ->
        Unit,
    private val vias: androidx.compose.runtime.snapshots.SnapshotStateList<AiPlanPt>,
    private val rowMin: Float,
    private val focusOnShow: MutableState<Boolean>,
    private val fieldFocus: androidx.compose.ui.focus.FocusRequester,
    private val query: MutableState<String>,
    private val browsing: PanelKeep,
    private val showInput: Boolean,
    private val keyActions: androidx.compose.foundation.text.KeyboardActions,
    private val onFieldFocus: (Boolean) ->
        Unit,
    private val keyboard:
        androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val searcher: PoiSearcher
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // 上方输入区高度上限 = 面板高 − 下方预留（出发按钮区或列表最小高），至少 160dp。
        val listMax = (scope.maxHeight - when {
            // The branches are checked in order, so the go-button block wins over the landscape
            // reserve whenever a destination exists outside float mode. For example, a 300dp panel
            // minus a 200dp reserve gives 100dp, which is then raised to 160dp.
            goEnd != null && !floatOn -> PANEL_GO_BLOCK
            landscapePanel -> PANEL_LIST_MIN_LAND
            else -> PANEL_LIST_MIN
        }).coerceAtLeast(160.dp)
        Column(Modifier.fillMaxWidth()) {
            // Only this inner column scrolls, and only while draggingVia is false, so a vertical
            // drag during a via drag does not also scroll the column.
            Column(
                Modifier.fillMaxWidth()
                    .heightIn(max = listMax).verticalScroll(
                    rememberScrollState(), enabled = !draggingVia.value
                )
            ) {
                // Compact mode drops the title bar and its gap, which leaves more of the capped
                // height for the inputs.
                if (!compact) {
                    PanelTitleBar("去哪儿", onCancel)
                    Spacer(Modifier.size(6.dp))
                }
                // 主输入区用画布底色。
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = AppColors.bg
                ) {
                    // DestinationPanelBody is built from the current values and invoked at once.
                    // The lambda turns each slot into the mic content shown for that slot.
                    DestinationPanelBody(
                        dense, canSwap, draft, startFix, onStartAction,
                        {
                            // micFor receives the slot under consideration, which is the lambda's
                            // it, along with the editing state.
                            val mic = micFor(
                                dense, draft, onStartEdit, micTap,
                                editingFilled, it
                            )
                            // In compact mode, the slot currently being edited gets its mic
                            // wrapped in MicOverlay with onCancel. Every other slot, and every
                            // slot outside compact mode, gets the plain mic.
                            if (compact && draft.slot == it) {
                                { MicOverlay(mic, onCancel) }
                            } else {
                                mic
                            }
                        },
                        vias, rowMin, onStartEdit, focusOnShow, editingFilled,
                        fieldFocus, query, browsing, showInput, keyActions,
                        onFieldFocus, draggingVia, keyboard, focusManager,
                        searcher
                    )()
                }
                if (!compact) {
                    Spacer(Modifier.size(8.dp))
                }
                // Sits inside the scroll column in every mode, and only the voice controller is
                // passed to it.
                VoiceLayerDialog(voice)
                // The preferences also hide while the keyboard is visible, which keeps the capped
                // area free for the input rows.
                if (goEnd != null && !imeVisible && !floatOn) {
                    // 有目标且键盘未弹出时显示出行偏好。
                    DepartureOptions(
                        avoidCongestion, onAvoidCongestionChange, carMode, onCarModeChange, loggedIn,
                        motoEngine
                    )
                    Spacer(Modifier.size(4.dp))
                }
                if (!compact) Spacer(Modifier.size(6.dp))
            }

            // Uses the same goEnd and floatOn test as the reserve at 81, so the button appears
            // only when its space was subtracted from listMax. It lies outside the scroll column
            // and stays visible below it.
            if (goEnd != null && !floatOn) {
                goButton(goEnd)
                Spacer(Modifier.size(6.dp))
            }

            // weight(1f) makes the placeholder take whatever height the outer column has left.
            // blankBelow.value is read when the tap happens, so the latest lambda runs.
            if (floatList) {
                // 列表浮窗显示时此处只留空白占位，空白区的手势交给 blankBelow。
                Box(
                    Modifier.fillMaxWidth()
                        .weight(1f)
                        .blankTapHidesKeyboard { blankBelow.value() }
                )
            } else {
                // The list area gets a bare Modifier, and its size is left to the list.
                listArea(Modifier)
            }
        }
    }
}
