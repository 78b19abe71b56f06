/*
 * Runs two suspend calls in a row; the stats sync starts only after the backfill returns.
 */
package cn.galnevia.app

import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RiderStats

/** 回填 accountId 后同步骑行统计。 */
internal suspend fun backfillAndSyncStats() {
    ProfileStore.backfillAccountIdIfNeeded()
    RiderStats.sync()
}
