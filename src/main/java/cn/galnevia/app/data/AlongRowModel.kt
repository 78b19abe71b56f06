/*
 * One along-route row: its section kind and its state, which is loading, locked, a summary with a
 * warn flag, or a note.
 */
package cn.galnevia.app.data

data class AlongRowModel(
    val kind: Kind,
    val content: Content
) {
    enum class Kind { WEATHER, FUEL, CHARGE }

    sealed interface Content {
        data object Loading : Content
        data object Locked : Content
        data class Summary(val text: String, val warn: Boolean) : Content
        data class Note(val text: String) : Content
    }
}
