/*
 * Builds the pinned action column of the trip finish step, choosing one of three button sets from
 * the saved track and the block reason. The wrapper function creates a TrackFinishBottomBar from
 * its arguments and invokes it inside the caller's ColumnScope. Most buttons only forward clicks
 * to the passed callbacks. Discard instead sets the shared confirmDiscard state, and save reads
 * the current title text at click time.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackTitle
import cn.galnevia.app.ui.common.ButtonPair
import cn.galnevia.app.ui.common.PairButton
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton

/** Pinned bottom bar of the finish step: save while unsaved, then publish / share / done. */
internal class TrackFinishBottomBar(
    private val saved: RecordedTrack?,
    private val onSave: (String) -> Unit,
    private val title: MutableState<TextFieldValue>,
    private val blockReason: String?,
    private val onPublish: () -> Unit,
    private val onDone: () -> Unit,
    private val onShareCard: () -> Unit,
    private val onContinue: () -> Unit,
    private val confirmDiscard: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Unsaved shows save plus continue and discard. Saved with no block reason shows
            // publish plus share and done. Saved but blocked shows only done and share, with no
            // publish option.
            if (saved == null) {
                // Length is measured by TrackTitle.length, not String.length. A result of 30 still
                // enables save, and 31 disables it.
                val canSave = TrackTitle.length(title.value.text) <= 30
                // The lambda is remembered per onSave and title state object, and it reads
                // title.value when clicked, so edits made after composition are what gets saved.
                val saveBlock = remember(onSave, title) { { onSave(title.value.text) } }

                WildPrimaryButton(
                    text = "保存",
                    onClick = saveBlock,
                    enabled = canSave,
                    height = 56.dp,
                )
                // Discard does not call a callback directly: it only raises confirmDiscard,
                // leaving the actual discard to whatever observes that state.
                ButtonPair(
                    PairButton(
                        label = "继续记录",
                        onTopWhenStacked = true,
                        content = { modifier ->
                            WildSecondaryButton(text = "继续记录", onClick = onContinue, modifier = modifier)
                        },
                    ),
                    PairButton(
                        label = "放弃",
                        onTopWhenStacked = false,
                        content = { modifier ->
                            WildSecondaryButton(
                                text = "放弃",
                                onClick = { confirmDiscard.value = true },
                                modifier = modifier,
                            )
                        },
                    ),
                )
            } else if (blockReason == null) {
                WildPrimaryButton(
                    text = "发布到社区",
                    onClick = onPublish,
                    height = 56.dp,
                )
                ButtonPair(
                    PairButton(
                        label = "分享成绩卡",
                        onTopWhenStacked = true,
                        content = { modifier ->
                            WildSecondaryButton(text = "分享成绩卡", onClick = onShareCard, modifier = modifier)
                        },
                    ),
                    PairButton(
                        label = "完成",
                        onTopWhenStacked = false,
                        content = { modifier ->
                            WildSecondaryButton(text = "完成", onClick = onDone, modifier = modifier)
                        },
                    ),
                )
            } else {
                // A non-null blockReason only hides publishing; the reason text itself is not
                // shown in this bar.
                WildPrimaryButton(
                    text = "完成",
                    onClick = onDone,
                    height = 56.dp,
                )
                WildSecondaryButton(
                    text = "分享成绩卡",
                    onClick = onShareCard,
                    height = 48.dp,
                )
            }
        }
    }
}

/** 保存步钉底的行动按钮(见 [TrackFinishBottomBar])。 */
@Composable
internal fun ColumnScope.trackFinishStepBottomBar(
    saved: RecordedTrack?,
    onSave: (String) -> Unit,
    titleState: MutableState<TextFieldValue>,
    blockReason: String?,
    onPublish: () -> Unit,
    onDone: () -> Unit,
    onShareCard: () -> Unit,
    onContinue: () -> Unit,
    confirmDiscardState: MutableState<Boolean>,
) {
    // A new bar instance is built on every recomposition, holding nothing but references to these
    // arguments.
    val bar = TrackFinishBottomBar(
        saved, onSave, titleState, blockReason, onPublish, onDone, onShareCard, onContinue, confirmDiscardState,
    )
    // with(bar) supplies the bar as dispatch receiver while this ColumnScope stays the extension
    // receiver, which the member extension invoke requires.
    with(bar) { invoke() }
}
