/*
 * Adapts a per-item content-type function into an index-based one by looking up items[index]
 * first.
 */
package cn.galnevia.app.ui.discover

import kotlin.jvm.internal.Lambda

class RegionPickerItemsContentType(

    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
