/*
 * Rows are matched by trackId inside book.detachTrack, and the shared book comes from
 * RideLedger.book().
 */
package cn.galnevia.app.data

/** 解除行的轨迹附着；有变化才发布并触发同步。 */
internal suspend fun detachTrack(trackId: String) {
    val book = RideLedger.book()
    if (book.detachTrack(trackId)) {
        RideLedger.publish(book)
        CloudSync.kick("ledger")
    }
}
