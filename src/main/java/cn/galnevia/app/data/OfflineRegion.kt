/*
 * Recursive region tree: each node nests its sub-regions as OfflineRegion children.
 */
package cn.galnevia.app.data

data class OfflineRegion(
    val cityID: Int,
    val name: String,
    val bytes: Long,
    val children: List<OfflineRegion>,
)
