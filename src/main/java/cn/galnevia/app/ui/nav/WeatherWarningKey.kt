/*
 * Keys each untyped warning row by passing the index and item to the key function.
 */
package cn.galnevia.app.ui.nav

internal class WeatherWarningKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(i, items[i])
}
