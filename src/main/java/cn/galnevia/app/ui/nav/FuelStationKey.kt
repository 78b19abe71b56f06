/*
 * Forms each station row's key by giving the index and that station to the supplied key function.
 */
package cn.galnevia.app.ui.nav

import cn.galnevia.app.data.AlongStation

internal class FuelStationKey(
    private val key: (Int, AlongStation) -> Any,
    private val items: List<AlongStation>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(i, items[i])
}
