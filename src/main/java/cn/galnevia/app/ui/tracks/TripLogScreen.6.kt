/*
 * Renders one recorded trip as a tappable card and builds the single spoken description that
 * stands in for its visual content. TripCard wraps everything in WtCard, whose semantics carry the
 * tripCardSpoken text and a custom action that calls onDelete, while the inner Column clears its
 * own semantics so the title, date, ends and footer are not announced one by one. The layout moves
 * the date depending on font scale, shows either a loop line or a start and end pair depending on
 * RideCredit.isLoop, and ends with a divider and a footer. TripEndLine draws the marker and name
 * used for each end.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Loop
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.FuelBasis
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.RideCredit
import cn.galnevia.app.ui.common.CapFontScale
import cn.galnevia.app.ui.common.FitText
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.roundToInt

/**
 * Vertical gap between the start line and the end line in the non-loop layout.
 */
private val TRIP_ENDS_GAP = 7.dp

/**
 * One row for a trip end: a 10 dp canvas marker and then a single-line caption that ellipsizes.
 * The start marker is a small dot in the secondary color with a radius of one fifth of the canvas,
 * 2 dp for 10 dp. The end marker fills the canvas with a radius of half, 5 dp, in the brand color,
 * so the two ends differ in both size and color.
 */
@Composable
private fun TripEndLine(text: String, isStart: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(
            modifier = Modifier.size(10.dp),
            onDraw = fun DrawScope.() {
                val center = androidx.compose.ui.geometry.Offset(
                    this.size.width / 2f,
                    this.size.height / 2f
                )
                if (isStart) {
                    drawCircle(
                        center = center,
                        radius = size.minDimension / 5f,
                        color = AppColors.sub
                    )
                } else {
                    drawCircle(
                        center = center,
                        radius = size.minDimension / 2f,
                        color = AppColors.brand
                    )
                }
            }
        )
        Spacer(Modifier.size(7.dp))
        Text(
            text = text,
            color = AppColors.sub,
            style = WtType.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * A click opens the trip, and deletion is offered here only as an accessibility custom action. The
 * fuel parameter feeds both the spoken cost and the footer.
 */
@Composable
fun TripCard(t: RecordedTrack, fuel: FuelBasis, onOpen: () -> Unit, onDelete: () -> Unit) {
    // Only the first tag counts, and a blank one is treated as absent, so it is neither passed to
    // the title row nor spoken.
    val tag = t.tags?.firstOrNull()?.takeUnless { it.isBlank() }
    WtCard(
        modifier = Modifier.semantics {
            contentDescription = tripCardSpoken(t, tag, fuel)
            // The custom action returns true to report that it was handled.
            this.customActions = listOf(
                CustomAccessibilityAction("删除") {
                    onDelete()
                    true
                }
            )
        },
        onClick = onOpen
    ) {
        // An empty clearAndSetSemantics block drops the children's semantics, so a screen reader
        // announces only the card's combined description.
        Column(modifier = Modifier.clearAndSetSemantics { }) {
            // At large font scales the date moves below the title instead of sharing its row.
            if (LocalDensity.current.fontScale >= 1.5f) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TripCardTitleRow(t, tag)
                }
                Spacer(Modifier.size(4.dp))
                FitText(
                    text = Fmt.dayTime(t.createdAt),
                    style = WtType.micro,
                    color = AppColors.sub,
                    minScale = 0.7f
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the title the leftover width so the date keeps its own
                    // width at the end of the row, where FitText may shrink it down to 0.7 scale.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TripCardTitleRow(t, tag)
                    }
                    Spacer(Modifier.size(4.dp))
                    FitText(
                        text = Fmt.dayTime(t.createdAt),
                        style = WtType.micro,
                        color = AppColors.sub,
                        minScale = 0.7f
                    )
                }
            }
            // Null names become empty strings so the checks below treat missing and empty alike.
            // The ends section is skipped when there is no start name, and a non-loop trip also
            // needs an end name.
            val startName = t.startName ?: ""
            val endName = t.endName ?: ""
            if (startName.isNotEmpty()) {
                // A loop shows one name, the start, after the loop icon, instead of two end lines.
                if (RideCredit.isLoop(t)) {
                    Spacer(Modifier.size(11.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Filled.Loop,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = AppColors.brand
                        )
                        Spacer(Modifier.size(7.dp))
                        Text(
                            text = "环线 · " + startName,
                            color = AppColors.sub,
                            style = WtType.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                } else if (endName.isNotEmpty()) {
                    Spacer(Modifier.size(11.dp))
                    Column(
                        verticalArrangement = Arrangement.spacedBy(TRIP_ENDS_GAP),
                        horizontalAlignment = Alignment.Start
                    ) {
                        TripEndLine(startName, true)
                        TripEndLine(endName, false)
                    }
                }
            }
            Spacer(Modifier.size(11.dp))
            HorizontalDivider(thickness = 0.5.dp, color = AppColors.line)
            Spacer(Modifier.size(11.dp))
            // The footer is wrapped in CapFontScale with 1.3f, unlike the title and ends above it.
            CapFontScale(1.3f) {
                TripCardFooter(t = t, fuel = fuel)
            }
        }
    }
}

/**
 * Builds the spoken text as the Cmp.sTripCard prefix followed by parts joined with Cmp.dotSep. A
 * non-empty name replaces the place names; otherwise the start and, for non-loop trips, the end
 * are used. Distance, elapsed time and creation time are always included.
 */
fun tripCardSpoken(t: RecordedTrack, tag: String?, fuel: FuelBasis): String {
    val startName = t.startName ?: ""
    val endName = t.endName ?: ""
    val parts = mutableListOf<String>()
    val name = t.name
    if (!name.isNullOrEmpty()) {
        parts.add(name)
    } else {
        if (startName.isNotEmpty()) {
            parts.add(startName)
        }
        if (!RideCredit.isLoop(t)) {
            if (endName.isNotEmpty()) {
                parts.add(endName)
            }
        }
    }
    parts.add(Fmt.distanceSpoken(t.distanceM) + Cmp.sCumulativeWord)
    // A positive normalizedMc is spoken rounded to an integer, so 4.6 becomes 5. A value below
    // -1e-9 is spoken with Cmp.tUnsaved, and zero or negatives within that small tolerance add
    // nothing.
    if (t.normalizedMc() > 0.0) {
        parts.add((Cmp.sMileage + Cmp.sFuelAvg) + Fmt.fuel(t.normalizedMc().roundToInt()))
    } else {
        if (t.normalizedMc() < -1.0E-9) {
            parts.add((Cmp.sMileage + Cmp.sFuelAvg) + Cmp.tUnsaved)
        }
    }
    parts.add(ElapsedFmt.formatSpoken(t.normalizedSecs()))
    val cost = t.cost(fuel)
    // Cost is spoken only when positive, so a zero or negative cost adds no part.
    if (cost > 0.0) {
        parts.add((Cmp.sMileage + Cmp.sFuelCost) + Fmt.money(cost, false))
    }
    parts.add(Fmt.dayTime(t.createdAt))
    if (!tag.isNullOrEmpty()) {
        parts.add(tag)
    }
    return Cmp.sTripCard + parts.joinToString(separator = Cmp.dotSep)
}
