package cn.galnevia.app.data

/**
 * 行政区划:省 + 市。
 */
data class RideLedgerPlace(val province: String, val city: String)
