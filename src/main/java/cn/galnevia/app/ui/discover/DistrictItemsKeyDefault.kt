/*
 * A key function that returns null for every input and ignores its argument.
 */
package cn.galnevia.app.ui.discover

internal data object DistrictItemsKeyDefault : Function1<Any?, Any?> {
    override fun invoke(
        p0: Any?,
    ): Any? = null
}
