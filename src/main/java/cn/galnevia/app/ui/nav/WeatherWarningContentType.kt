/*
 * Gives every untyped warning row a null content type by index.
 */
package cn.galnevia.app.ui.nav

internal class WeatherWarningContentType(
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = run { val it = items[i]; null }
}
