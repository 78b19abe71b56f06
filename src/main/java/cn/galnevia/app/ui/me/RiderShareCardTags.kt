/*
 * Emits one tag chip per model tag, in list order, passing each tag's name and level.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** 分享卡上的骑手标签，按等级显示。 */
@Composable
internal fun FlowRowScope.RiderShareCardTags(model: RiderCardModel) {
    model.tags.forEach { tag -> RiderTagChip(tag.name, tag.level) }
}
