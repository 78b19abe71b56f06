package cn.galnevia.app.ui.map

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.PoiTerm
import cn.galnevia.app.ui.theme.AppColors

private const val DEBOUNCE_MS = 250L

// Floating search layout constants, shared by the composables of this file.
/** Endpoint dot size of the start/end connector. */

/** Maximum number of user-added waypoints. */
const val MAX_USER_VIA = 3

/** Keyboard options with an explicit Search IME action. */
private val SearchKeyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
private val FLOAT_GAP = 16.dp
private val FLOAT_GO_ROW = 81.dp

// Room for three dense rows, each with its divider.
private val FLOAT_LIST_MIN = (DENSE_ROW_MIN_H + DividerDefaults.Thickness) * 3
private val START_ROW_MIN_H = 60.dp

/**
 * Emits two siblings, the row and then its divider, so the caller's layout must stack them
 * vertically. The row does not wrap its divider.
 */
@Composable
internal fun SuggestionRow(suggestion: PoiSuggestion, dense: Boolean = false, onClick: () -> Unit) {
    // Dense rows get a 40dp minimum height with 2dp padding and are centred. Normal rows rely on
    // 11dp padding and are top-aligned, so the icon lines up with the name when a subtitle
    // follows.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .then(if (dense) Modifier.heightIn(min = DENSE_ROW_MIN_H).padding(vertical = 2.dp) else Modifier.padding(vertical = 11.dp)),
        verticalAlignment = if (dense) Alignment.CenterVertically else Alignment.Top,
    ) {
        // Decorative only. The name text that follows is what gets announced.
        Icon(
            imageVector = Icons.Filled.LocationOn,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = AppColors.brand,
        )
        Spacer(Modifier.size(10.dp))
        Column {
            Text(
                text = suggestion.name,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                color = AppColors.ink,
                maxLines = 1,
            )
            // An empty subtitle is left out entirely, so the row does not reserve a blank second
            // line.
            if (suggestion.sub.isNotEmpty()) {
                Text(text = suggestion.sub, fontSize = 12.sp, color = AppColors.sub, maxLines = 1)
            }
        }
    }
    // Every row, including the last, ends with a divider. FLOAT_LIST_MIN counts one divider per
    // dense row.
    HorizontalDivider(color = AppColors.line)
}

/**
 * Explicit search row: shows the raw query as a clickable search action
 * instead of a suggestion name.
 */
@Composable
internal fun ExplicitSearchRow(query: String, onClick: () -> Unit) {
    // Minimum height 48dp is applied before the padding, so it includes it. The padding around the
    // 20dp icon gives only 42dp, so the minimum sets the final height.
    Row(
        Modifier
            .fillMaxWidth()
            .semantics { contentDescription = PoiTerm.explicitA11y(query) }
            .clickable(onClick = onClick, role = Role.Button)
            .heightIn(min = 48.dp)
            .padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = AppColors.brand,
        )
        Spacer(Modifier.size(10.dp))
        Text(
            // A long query is cut off with an ellipsis so the row stays compact.
            // The text's own semantics are cleared so the row's content description
            // is the only thing announced.
            text = PoiTerm.explicitTitle(query),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            color = AppColors.brand,
            modifier = Modifier.weight(1f).clearAndSetSemantics {},
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // Same trailing divider as SuggestionRow, so an explicit row stacks evenly with suggestion
    // rows.
    HorizontalDivider(color = AppColors.line)
}

// Panel list fit thresholds.
internal val PANEL_LIST_MIN = 96.dp
// Smaller list minimum for landscape.
internal val PANEL_LIST_MIN_LAND = 48.dp

// Height reserved for the panel's input block.
internal val PANEL_GO_BLOCK = 58.dp

// Waypoint dot size.
