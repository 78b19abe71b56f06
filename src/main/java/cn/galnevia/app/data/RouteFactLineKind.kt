/*
 * Maps the wire kind strings of fact lines to enum values; of returns null for any unmatched
 * string.
 */
package cn.galnevia.app.data

/** facts.lines 的 kind（未知取值返回 null）。 */
enum class RouteFactLineKind(val api: String) {
    Feature("feature"),
    Caution("caution"),
    Vehicle("vehicle"),
    Suitable("suitable");

    companion object {
        fun of(api: String): RouteFactLineKind? = entries.firstOrNull { it.api == api }
    }
}
