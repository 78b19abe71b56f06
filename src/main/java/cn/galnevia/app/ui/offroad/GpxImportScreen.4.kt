/*
 * Renders parts of the GPX import screen and commits the edited track title. The two composables
 * draw a surface label line and a warning-tinted hint card. The title path runs from saveAndBack
 * to commitTitle, which uses normalized() to trim the title, calls onChanged only when the title
 * changed, and then uses persist to write the title into the store. offroadStatItems turns an
 * import into the stat list shown for it.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.ui.common.StatItem
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

/** 路面行：主标签，附可选的补充说明。 */
@Composable
fun ImportSurfaceLine(surface: String, index: Int) {
    // Source is nullable; when null, only the bold label is drawn.
    val (label, source) = ImportSurfaceCopy.line(surface, index)
    Row(verticalAlignment = Alignment.Bottom) {
        Text(label, color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (source != null) {
            Spacer(Modifier.size(8.dp))
            Text(source, color = AppColors.sub, style = WtType.caption)
        }
    }
}

/**
 * Info icon has no contentDescription, so only the text carries meaning for accessibility.
 */
@Composable
fun ImportHintCard(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.warn.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.Filled.Info, contentDescription = null, tint = AppColors.warn, modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.size(8.dp))
        Text(text, color = AppColors.ink, fontSize = 13.sp)
    }
}

/** 标题去首尾空白；为空时按文件名生成默认标题。 */
internal fun OffroadImport.normalized(): OffroadImport {
    // Example: "  Ridge  " becomes "Ridge"; an all-blank title falls back to defaultTitle(null,
    // fileName).
    val readable = title.trim().ifEmpty { GpxImporter.defaultTitle(null, fileName) }
    // Returning the same instance when unchanged lets commitTitle's inequality check skip the
    // callback.
    return if (readable == title) this else copy(title = readable)
}

/** 记录已在 store 中时写回标题。 */
internal fun persist(store: OffroadImportStore, oi: OffroadImport) {
    // Copies only the title into the stored record; an id absent from the store writes nothing.
    if (store.contains(oi.id)) store.update(oi.id) { it.copy(title = oi.title) }
}

/** 标题提交：归一化，有变化时回调，再写回 store。 */
internal fun commitTitle(oi: OffroadImport, onChanged: (OffroadImport) -> Unit, store: OffroadImportStore) {
    val normalized = oi.normalized()
    // persist still runs when nothing changed.
    if (normalized != oi) onChanged(normalized)
    persist(store, normalized)
}

/** 页头返回：先提交标题，再离开。 */
internal fun saveAndBack(onBack: () -> Unit, oi: OffroadImport, onChanged: (OffroadImport) -> Unit, store: OffroadImportStore) {
    // Committing before onBack ensures the store holds the title before leaving.
    commitTitle(oi, onChanged, store)
    onBack()
}

/**
 * Distance is always first; ascent, max elevation and duration follow in that order only when
 * non-null, giving one to four items.
 */
fun offroadStatItems(d: OffroadImport): List<StatItem> = buildList {
    add(StatItem(Fmt.kmFineValue(d.distanceM), "里程", "km"))
    d.ascentM?.let { add(StatItem("$it", "累计爬升", "m")) }
    d.maxEleM?.let { add(StatItem("$it", "最高海拔", "m")) }
    d.durationS?.let { add(StatItem(Fmt.hm(it), "用时")) }
}
