package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.RideLedgerEntry

/** A ledger entry with the id of its track (null when there is none) and its
 *  photo count. */
internal class ReportRideRow(val entry: RideLedgerEntry, val trackId: String?, val photos: Int)
