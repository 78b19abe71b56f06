/*
 * A function object that ignores its argument and always returns null.
 */
package cn.galnevia.app.ui.rides

private object NullItemKey2 : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}
