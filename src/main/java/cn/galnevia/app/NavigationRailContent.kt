/*
 * Draws one rail item per entry of tabs, sharing a MutableIntState as the selected index: a click
 * stores the item's index, and each item is selected when the stored value equals its own.
 */
package cn.galnevia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.RailItems(
    selected: MutableIntState,
) {
    // Equal-weight spacers keep the rail items vertically centered.
    Spacer(Modifier.weight(1f))
    // Selection is tracked by list position, so an index outside the range of tabs leaves every
    // item unselected.
    tabs.forEachIndexed { i, tab ->
        NavigationRailItem(
            selected = selected.intValue == i,
            onClick = { selected.intValue = i },
            icon = { NavigationRailItemIcon(tab) },
            label = { NavigationRailItemLabel(tab) },
            alwaysShowLabel = true,
        )
    }
    Spacer(Modifier.weight(1f))
}

@Composable
private fun NavigationRailItemIcon(tab: Tab) = Icon(tab.icon, tab.label)

@Composable
private fun NavigationRailItemLabel(tab: Tab) = Text(tab.label)
