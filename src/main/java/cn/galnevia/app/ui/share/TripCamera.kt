/*
 * Wraps a start action so callers trigger it through take, beside an optional notice.
 */
package cn.galnevia.app.ui.share

class TripCamera internal constructor(val notice: TripNotice?, private val start: () -> Unit) {
    fun take() = start()
}
