/*
 * Composable that draws an 18 dp icon from the given vector, description and tint; all three are
 * fixed at construction, so an instance always draws the same icon.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

internal class SlotClearIcon(private val clearIcon: ImageVector, private val clearDesc: String, private val clearTint: Color) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(clearIcon, clearDesc, Modifier.size(18.dp), clearTint)
    }
}
