/*
 * Renders the import page's secondary button, enabled only while the draft is checked and not yet
 * published. A click writes the title back through commitTitle before calling onPublish, so the
 * title is committed first.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cn.galnevia.app.ui.common.WildSecondaryButton

@Composable
internal fun OffroadSecondaryButton(
    modifier: Modifier,
    leftLabel: String,
    draft: OffroadImport,
    published: Boolean,
    onPublish: () -> Unit,
    onDraftChange: (OffroadImport) -> Unit,
    store: OffroadImportStore,
) {
    WildSecondaryButton(
        text = leftLabel,
        modifier = modifier,
        enabled = draft.checked && !published,
        onClick = {
            // 发布前先把标题写回 draft。
            commitTitle(draft, onDraftChange, store)
            onPublish()
        },
    )
}
