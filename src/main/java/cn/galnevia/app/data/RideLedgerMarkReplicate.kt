/*
 * Stamps the link with the current time in milliseconds; when markReplicate returns false, nothing
 * is published or synced.
 */
package cn.galnevia.app.data

// 路线套跑：把路线链接记到这次骑行上；有变化才发布并推同步。
suspend fun markReplicate(trackId: String, routeId: String) {
    val load = RideLedger.book()
    if (load.markReplicate(trackId, routeId, System.currentTimeMillis())) {
        RideLedger.publish(load)
        CloudSync.kick("ledger")
    }
}
