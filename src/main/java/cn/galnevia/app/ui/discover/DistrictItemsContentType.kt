/*
 * Turns a lazy-list index into the content type computed for the district region at that position.
 */
package cn.galnevia.app.ui.discover

import cn.galnevia.app.data.Region

internal class DistrictItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Region>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
