/*
 * Calls onPick with the suggestion's lat, lon, then name.
 */
package cn.galnevia.app.ui.map

class SuggestionPickAction(
    private val onPick: (Double, Double, String) -> Unit,
    private val s: PoiSuggestion,
) : () -> Unit {
    override fun invoke() = onPick(s.lat, s.lon, s.name)
}
