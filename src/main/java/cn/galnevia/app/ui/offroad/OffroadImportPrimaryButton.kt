/*
 * Renders the import page's main button, whose click behaviour depends on the ImportPrimaryAction
 * passed in. Find-entries and replicate first write the title back through commitTitle, then call
 * onFindEntries or raise showRunChoice. Save normalizes the draft, hands it to the caller and
 * writes it to the store. A failed save is reported only by setting the caller-owned saveFailed
 * flag.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import cn.galnevia.app.ui.common.TopNotice
import cn.galnevia.app.ui.common.WildPrimaryButton

@Composable
internal fun OffroadPrimaryButton(
    modifier: Modifier,
    action: ImportPrimaryAction,
    rightLabel: String,
    draft: OffroadImport,
    onFindEntries: () -> Unit,
    onDraftChange: (OffroadImport) -> Unit,
    store: OffroadImportStore,
    saveFailed: MutableState<Boolean>,
    showRunChoice: MutableState<Boolean>,
) {
    // Only the Save action depends on draft.checked; the other two actions keep the button enabled
    // regardless of the draft.
    WildPrimaryButton(
        text = rightLabel,
        modifier = modifier,
        enabled = action != ImportPrimaryAction.Save || draft.checked,
        onClick = {
            when (action) {
                ImportPrimaryAction.FindEntries -> {
                    // 先写回标题，再去寻找入口。
                    commitTitle(draft, onDraftChange, store)
                    onFindEntries()
                }
                ImportPrimaryAction.Replicate -> {
                    // 先写回标题，再弹出跑法选择。
                    commitTitle(draft, onDraftChange, store)
                    showRunChoice.value = true
                }
                ImportPrimaryAction.Save -> {
                    // 规整后的 draft 落盘：失败时提示；已铺装的路线提示已保存，否则转去寻找入口。
                    val toSave = draft.normalized()
                    // The normalized draft reaches the caller before store.save runs, so the
                    // screen shows it even when saving fails.
                    onDraftChange(toSave)
                    val saved = store.save(toSave)
                    // A failed save only raises the flag and goes nowhere. A successful save shows
                    // a notice for a paved route, or moves on to finding entries otherwise.
                    if (!saved) saveFailed.value = true
                    else if (toSave.isPaved) TopNotice.show("已保存到「我的路线」")
                    else onFindEntries()
                }
            }
        },
    )
}
