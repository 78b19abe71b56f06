/*
 * Shows one weather alert as a warning line that joins its place and title with a middle dot, for
 * example "A · B".
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.galnevia.app.data.AlongAlert

internal class WeatherAlertItem(
    private val items: List<AlongAlert>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val a = items[i]
        WarnLine(a.place + " · " + a.title)
    }
}
