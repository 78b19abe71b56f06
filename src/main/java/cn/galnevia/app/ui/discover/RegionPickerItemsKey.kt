/*
 * Turns a per-item key function into an index-based one; an index outside items throws.
 */
package cn.galnevia.app.ui.discover

import kotlin.jvm.internal.Lambda

class RegionPickerItemsKey(

    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
