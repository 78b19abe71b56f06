/*
 * Derives each alert row's key from the supplied function, given the index and that alert.
 */
package cn.galnevia.app.ui.nav

import cn.galnevia.app.data.AlongAlert

internal class WeatherAlertKey(
    private val key: (Int, AlongAlert) -> Any,
    private val items: List<AlongAlert>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(i, items[i])
}
