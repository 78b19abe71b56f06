/*
 * All station rows get the same null content type; looking up a bad index throws.
 */
package cn.galnevia.app.ui.nav

import cn.galnevia.app.data.AlongStation

internal class FuelStationContentType(
    private val items: List<AlongStation>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = run { val it = items[i]; null }
}
