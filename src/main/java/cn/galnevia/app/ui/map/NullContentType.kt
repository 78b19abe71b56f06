/*
 * Content-type function returning null for every item, whatever its value.
 */
package cn.galnevia.app.ui.map

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
