/*
 * Serializable ledger holding a version, event and recent-row lists, a day string and per-key
 * counts.
 */
package cn.galnevia.app.diag

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a freshly constructed ledger starts empty at version 1.
 */
@Serializable
class DiagLedger(
    var v: Int = 1,
    var events: MutableList<DiagEventRecord> = mutableListOf(),
    var recent: MutableList<DiagRecentRow> = mutableListOf(),
    var day: String = "",
    var dayRows: MutableMap<String, Int> = hashMapOf(),
)
