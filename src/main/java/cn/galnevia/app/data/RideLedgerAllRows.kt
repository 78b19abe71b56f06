package cn.galnevia.app.data

/** 台账全部行。 */
internal suspend fun allRows(book: RideLedgerBook): List<RideLedgerEntry> = book.entries
