/*
 * Every weather alert row gets a null content type; an invalid index throws.
 */
package cn.galnevia.app.ui.nav

import cn.galnevia.app.data.AlongAlert

internal class WeatherAlertContentType(
    private val items: List<AlongAlert>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = run { val it = items[i]; null }
}
