/*
 * Holds an optional meet time and route flag, both defaulting empty.
 */
package cn.galnevia.app.data

data class RallyPrefill(val meetTime: String? = null, val hasRoute: Boolean = false)
