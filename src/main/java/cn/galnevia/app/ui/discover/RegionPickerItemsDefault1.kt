/*
 * One-argument function that returns null for every item it is given.
 */
package cn.galnevia.app.ui.discover

import kotlin.jvm.internal.Lambda

object RegionPickerItemsDefault1 : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
