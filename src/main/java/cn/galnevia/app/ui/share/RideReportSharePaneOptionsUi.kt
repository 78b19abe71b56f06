/*
 * Lays out the share pane's option controls in a padded column: a style bar, a photo picker shown
 * only for photo styles, and data chips. It reads current choices from its parameters and writes
 * each user change back to the passed MutableState holders, keeping no state of its own.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.TripPhotoStore

/** 弹窗选项区：样式 → 相册选图（仅照片样式） → 数据字段。 */
@Composable
internal fun RideReportSharePaneOptionsUi(
    target: RideReportShareTarget,
    style: RideReportCardStyle,
    styleKey: MutableState<String>,
    isPhoto: Boolean,
    photos: List<TripPhotoStore.Photo>,
    selectedKey: String,
    pickedKey: MutableState<String>,
    pickAlbum: () -> Unit,
    items: Set<RideReportCardItem>,
    nickname: String?,
    nickSel: MutableState<ShareNicknameSel>,
    itemNames: MutableState<List<String>>,
    albumThumb: State<Bitmap?>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The offered styles depend on the kind of ride data.
        val styles = RideReportCardStyle.styles(target.data.kind)
        ReportStyleBar(styles, style, { styleKey.value = it.key })
        if (isPhoto) {
            // A pick stores the photo key in pickedKey, and the album thumbnail is read from
            // albumThumb.
            ReportPhotoPicker(photos, albumThumb.value, selectedKey, { pickedKey.value = it }, pickAlbum)
        }
        // The chips depend on the selected style, so switching style can change which chips
        // appear.
        val chips = target.data.availableItems(style)
        // Only a non-null nickname enables the nickname choice.
        val hasNickname = nickname != null
        ReportDataChips(
            chips, items, hasNickname, nickSel.value,
            { nickSel.value = it },
            { item, checked ->
                // 普通 item 复选同步到 itemNames
                val next = if (checked) items + item else items - item
                // The list is rebuilt from the current items set. With items {A, B}, unchecking B
                // stores ["A"].
                itemNames.value = next.map { it.name }
            }
        )
    }
}
