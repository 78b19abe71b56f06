package cn.galnevia.app.ui.rally

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Countdown bis zur Ankunfts-Deadline. Die Deadline steht in
// elapsedRealtime, Aenderungen der System-Zeit beeinflussen sie also nicht.
// Bei Ablauf wird die Ankunft nur bestaetigt, wenn die Deadline noch gilt.
suspend fun CoroutineScope.syncArrival(deadlineMs: Long, vm: RallyViewModel) {
    while (isActive) {
        val remaining = deadlineMs - SystemClock.elapsedRealtime()
        if (remaining <= 0) {
            // Also covers a deadline already past at start: it is confirmed only if still current.
            if (vm.arrivalDeadlineMs == deadlineMs) vm.confirmArrival(true)
            break
        }
        // Waits at most one second so a moved or cleared deadline is noticed quickly, e.g. 3500 ms
        // left gives waits of 1000, 1000, 1000, 500.
        delay(minOf(remaining, 1_000))
        // Deadline verschoben oder geloescht → dieser Countdown ist beendet.
        if (vm.arrivalDeadlineMs != deadlineMs) break
    }
}
