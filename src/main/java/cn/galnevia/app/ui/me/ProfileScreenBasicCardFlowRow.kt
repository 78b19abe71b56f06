/*
 * Lays out one chip per Gender entry, in entry order, and reports taps through onGender; the chip
 * equal to gender is drawn selected. With useFlowLayout the chips wrap inside a full-width
 * FlowRow. Otherwise a flexible spacer pushes a fixed 168 dp Row to the end of the caller's Row.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.Gender

/**
 * 性别字段行：[useFlowLayout] 时用可换行的 FlowRow 占满整行，
 * 否则在行尾放一个固定宽度的 Row 排列性别选项。
 */
internal class ProfileScreenBasicCardFlowRow(
    private val useFlowLayout: Boolean,
    private val gender: Gender,
    private val onGender: (Gender) -> Unit,
) {
    @Composable
    operator fun invoke(it: RowScope) {
        if (useFlowLayout) {
            // Chips keep their natural size here and wrap onto new lines, with 6 dp gaps both
            // across and between lines.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Gender.entries.forEach { g ->
                    GenderChip(g, gender == g, Modifier) { onGender(g) }
                }
            }
        } else {
            // The spacer takes all free width in the parent Row, so the fixed-width chip row sits
            // at its end.
            with(it) { Spacer(Modifier.weight(1f)) }
            Row(
                modifier = Modifier.width(168.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Gender.entries.forEach { g ->
                    val selected = gender == g
                    // Equal weights split the 168 dp after gaps, e.g. three entries would each get
                    // (168 − 2×6) / 3 = 52 dp.
                    GenderChip(g, selected, Modifier.weight(1f)) { onGender(g) }
                }
            }
        }
    }
}
