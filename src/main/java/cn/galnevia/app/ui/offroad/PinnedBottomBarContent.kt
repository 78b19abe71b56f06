/*
 * Builds the pinned bottom bar of the offroad import screen: a publish button beside a
 * primary-action button. offroadBottomBar creates a PinnedBottomBarContent and at once invokes it
 * with its own ColumnScope. invoke works out both labels and the primary action, then wraps each
 * button's body in a lambda from publishContent or primaryContent. Those lambdas pass the draft,
 * the store and the callbacks on to OffroadSecondaryButton or OffroadPrimaryButton. The shared
 * showRunChoice and saveFailed states are handed unchanged to OffroadPrimaryButton.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.ui.common.ButtonPair
import cn.galnevia.app.ui.common.PairButton

/**
 * Holds every bar input as a field so the bar can be called as a composable function of
 * ColumnScope; invoke ignores the scope argument.
 */
private class PinnedBottomBarContent(
    private val draft: OffroadImport,
    private val saved: Boolean,
    private val onDraftChange: (OffroadImport) -> Unit,
    private val store: OffroadImportStore,
    private val onPublish: () -> Unit,
    private val onFindEntries: () -> Unit,
    private val showRunChoice: MutableState<Boolean>,
    private val saveFailed: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 8.dp)) {
            // A non-null publishedRouteId means the draft was already submitted, so the label
            // becomes the under-review text. The same check becomes the published flag passed to
            // publishContent.
            val publishLabel = if (draft.publishedRouteId != null) "已提交审核" else "发布"
            // The chosen action depends on both the saved flag and the draft contents, and it sets
            // both the primary label and the button weight.
            val action = ImportPrimaryAction.of(saved, draft)
            // This when has no else branch, so it must cover every ImportPrimaryAction. A new
            // action will not compile until it gets a label here.
            val primaryLabel = when (action) {
                ImportPrimaryAction.Save -> "保存"
                ImportPrimaryAction.Replicate -> "一键复刻 · 照着这骑"
                ImportPrimaryAction.FindEntries -> "找入口"
            }
            // The primary button gets weight 2f for Replicate and 1f for Save or FindEntries, so
            // only the replicate button is widened.
            ButtonPair(
                a = PairButton(
                    publishLabel,
                    content = publishContent(draft.publishedRouteId != null, draft, publishLabel, onDraftChange, store, onPublish),
                ),
                b = PairButton(
                    primaryLabel,
                    weight = if (action == ImportPrimaryAction.Replicate) 2f else 1f,
                    true,
                    content = primaryContent(action, draft, primaryLabel, onDraftChange, store, onFindEntries, showRunChoice, saveFailed),
                ),
            )
        }
    }
}

/** 发布按钮的内容。 */
private fun publishContent(
    published: Boolean, draft: OffroadImport, label: String,
    onDraftChange: (OffroadImport) -> Unit, store: OffroadImportStore, onPublish: () -> Unit,
): @Composable (Modifier) -> Unit = { m -> OffroadSecondaryButton(m, label, draft, published, onPublish, onDraftChange, store) }

/** 主按钮的内容。 */
private fun primaryContent(
    action: ImportPrimaryAction, draft: OffroadImport, label: String,
    onDraftChange: (OffroadImport) -> Unit, store: OffroadImportStore, onFindEntries: () -> Unit,
    showRunChoice: MutableState<Boolean>, saveFailed: MutableState<Boolean>,
): @Composable (Modifier) -> Unit = { m ->
    OffroadPrimaryButton(m, action, label, draft, onFindEntries, onDraftChange, store, saveFailed, showRunChoice)
}

/** 导入页底部栏：发布 + 主操作。 */
@Composable
internal fun ColumnScope.offroadBottomBar(
    draft: OffroadImport,
    saved: Boolean,
    onDraftChange: (OffroadImport) -> Unit,
    store: OffroadImportStore,
    onPublish: () -> Unit,
    onFindEntries: () -> Unit,
    showRunChoice: MutableState<Boolean>,
    saveFailed: MutableState<Boolean>,
) {
    // A new PinnedBottomBarContent is built on each call, so the bar always uses the current draft
    // and flags.
    PinnedBottomBarContent(draft, saved, onDraftChange, store, onPublish, onFindEntries, showRunChoice, saveFailed)(this)
}
