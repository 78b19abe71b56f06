/*
 * Builds each fuel gap row's key by passing the index and that gap to the supplied key function.
 */
package cn.galnevia.app.ui.nav

import cn.galnevia.app.data.AlongGap

internal class FuelGapKey(
    private val key: (Int, AlongGap) -> Any,
    private val items: List<AlongGap>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(i, items[i])
}
