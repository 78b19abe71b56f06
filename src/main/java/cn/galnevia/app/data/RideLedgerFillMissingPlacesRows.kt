package cn.galnevia.app.data

// 当前账号下缺起点/终点地名的行：最多 20 条，只取本地还有轨迹点的
internal fun RideLedgerBook.missingPlaces(account: String): List<RideLedgerEntry> =
    missingPlaceRows(account, 20) { TrackStore.hasPoints(it) }
