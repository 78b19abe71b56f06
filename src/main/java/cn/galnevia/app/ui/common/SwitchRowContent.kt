/*
 * Wraps SwitchRowBody as a parameterless composable function object. It passes the icon, title,
 * subtitle, checked state and onChange callback through unchanged and adds 12dp of padding around
 * the row.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

internal class SwitchRowContent(
    private val icon: ImageVector,
    private val title: String,
    private val sub: String,
    private val checked: Boolean,
    private val onChange: (Boolean) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        cn.galnevia.app.ui.common.SwitchRowBody(
            icon, title, sub, checked,
            onChange, Modifier.padding(12.dp)
        )
    }
}
