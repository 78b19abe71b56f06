/*
 * Draws the bottom of the ride report share pane: a 1dp divider, an 8dp gap, then the share action
 * bar, which is enabled only when the card can be rendered.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.theme.AppColors

/** 弹窗底部：分隔线 + 操作区。 */
@Composable
internal fun RideReportSharePaneActionsUi(
    sampleOnly: Boolean,
    photoLoading: Boolean,
    renderNow: suspend () -> Bitmap?,
    onSent: () -> Unit,
    landscape: Boolean,
    preview: State<Bitmap?>
) {
    HorizontalDivider(color = AppColors.line_0d7, thickness = 1.dp)
    Spacer(Modifier.height(8.dp))
    // Enabling needs all three: a card that is not sample-only, no photo still loading, and a
    // preview bitmap already present.
    ShareCardActionBar(!sampleOnly && !photoLoading && preview.value != null, { renderNow()!! }, onSent, landscape)
}
