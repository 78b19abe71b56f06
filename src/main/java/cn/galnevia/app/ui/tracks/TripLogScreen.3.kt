/*
 * Provides parts of the trip log screen: a delete-dialog title, a loading placeholder, the overall
 * totals card and a thin vertical divider. The title is built by walking the quoted name one code
 * point at a time and inserting a joiner only where both neighbours pass joinable. The skeleton
 * shows three grey bars inside cards and exposes a single accessibility description for all of
 * them. TripOverallCard only places TripOverallCardContent inside an unpadded WtCard.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.FuelBasis
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.theme.AppColors

// Builds the delete confirmation title, gluing neighbouring code points with a
// word joiner so the quoted name does not get broken across lines.
fun deleteDialogTitle(name: String): String {
    // The prefix is added separately and prev starts at -1, so no joiner is placed between the
    // prefix and the opening bracket.
    val s = "\u300c$name\u300d?"
    val builder = StringBuilder("删除")
    var prev = -1
    var i = 0
    while (i < s.length) {
        val cp = s.codePointAt(i)
        // For the name "ab", the five code points (bracket, a, b, bracket, ?) all qualify, which
        // gives four joiners. A space in the name blocks a joiner on both of its sides.
        if (prev >= 0 && joinable(prev) && joinable(cp)) {
            builder.append('\u2060')
        }
        builder.appendCodePoint(cp)
        // Stepping by charCount keeps surrogate pairs together.
        i += Character.charCount(cp)
        prev = cp
    }
    return builder.toString()
}

// A word joiner may only sit between visible, non-combining code points below the emoji planes.
private fun joinable(cp: Int): Boolean {
    // Rejects whitespace, code points at or above 0x1F000, the zero width joiner, variation
    // selectors and the joiner itself. Marks, controls, format characters and surrogates are then
    // rejected by category.
    if (!Character.isWhitespace(cp) && cp < 0x1F000 && cp != 0x200D && cp !in 0xFE00 until 0xFE10 && cp != 0x2060) {
        return when (Character.getType(cp)) {
            Character.NON_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt(),
            Character.COMBINING_SPACING_MARK.toInt(),
            Character.CONTROL.toInt(),
            Character.FORMAT.toInt(),
            Character.SURROGATE.toInt() -> false
            else -> true
        }
    }
    return false
}

@Composable
fun TripLogSkeleton() {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp)
            .clearAndSetSemantics { contentDescription = "行程记录加载中" }
    ) {
        repeat(3) {
            WtCard(padding = 14) {
                Box(Modifier.fillMaxWidth().height(48.dp).background(AppColors.Line))
            }
            // The gap also follows the last card.
            Spacer(Modifier.size(10.dp))
        }
    }
}

/** 生涯总计卡:总行程、总里程、预估总油费,外加「只留最近 100 条」和未登录的说明。 */
@Composable
fun TripOverallCard(
    rides: Int,
    totalM: Long,
    listed: Int,
    loggedIn: Boolean,
    fuel: FuelBasis,
    showFuelInfo: Boolean = false,
) {
    WtCard(padding = 0) {
        // The arguments are passed in a different order from this function's parameters.
        TripOverallCardContent(rides, listed, loggedIn, totalM, fuel, showFuelInfo)
    }
}

@Composable
internal fun HairDivider() {
    Box(Modifier.width(1.dp).height(28.dp).background(AppColors.Line))
}
