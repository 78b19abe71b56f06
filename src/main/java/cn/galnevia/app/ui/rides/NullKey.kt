/*
 * Key function that ignores its argument and always returns null.
 */
package cn.galnevia.app.ui.rides

class NullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
