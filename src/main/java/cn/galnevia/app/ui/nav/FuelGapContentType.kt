/*
 * Returns a null content type for each fuel gap index; an out-of-range index throws.
 */
package cn.galnevia.app.ui.nav

import cn.galnevia.app.data.AlongGap

internal class FuelGapContentType(
    private val items: List<AlongGap>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = run { val it = items[i]; null }
}
