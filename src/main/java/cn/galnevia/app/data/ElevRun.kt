/*
 * Start and end bounds of an elevation run.
 */
package cn.galnevia.app.data

data class ElevRun(
    val start: Int,
    val end: Int,
) {
    /**
     * Start 3, end 7 gives 4; reversed bounds give a negative count.
     */
    val count: Int get() = end - start
}
