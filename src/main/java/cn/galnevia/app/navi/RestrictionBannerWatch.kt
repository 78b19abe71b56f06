/*
 * Shows restriction notices while navigating, based on position. arm builds the entries from the
 * legs and the local displacement. onLocation asks RestrictionRule for a due entry whose id is not
 * yet in shown. disarm empties the table. All state changes go through onMain, so calls made from
 * other threads run later, in post order.
 */
package cn.galnevia.app.navi

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import cn.galnevia.app.data.NavLeg
import cn.galnevia.app.data.RestrictionRule

/** 导航中按位置弹限行提示:arm 挂表、disarm 拆除,命中且未弹过 → 弹一次。 */
object RestrictionBannerWatch {

    /** 启航后的静默期 */
    private const val START_QUIET_MS = 12_000L

    private val main = Handler(Looper.getMainLooper())
    private var entries = emptyList<RestrictionRule.BannerEntry>()
    private val shown = HashSet<String>()
    private var quietUntil = 0L

    /** entries/shown 只在主线程读写,其他线程的调用转投主线程 */
    private fun onMain(f: () -> Unit) {
        // Runs inline when already on the main looper, so arm followed by onLocation on that
        // thread sees the new entries at once.
        if (Looper.myLooper() == Looper.getMainLooper()) f() else main.post { f() }
    }

    /** 启航后调:重建提示表,清空已弹记录并进入静默期 */
    fun arm(legs: List<NavLeg>) = onMain {
        entries = RestrictionRule.bannerEntries(legs, RestrictionRule.localDisplacementCc())
        shown.clear()
        quietUntil = SystemClock.elapsedRealtime() + START_QUIET_MS
    }

    /** 清空提示表,待 arm 重挂 */
    fun disarm() = onMain { entries = emptyList(); shown.clear() }

    fun onLocation(lat: Double, lon: Double) = onMain {
        // No notice appears for 12 s after arm.
        if (entries.isEmpty() || SystemClock.elapsedRealtime() < quietUntil) return@onMain
        val due = RestrictionRule.dueBanner(entries, lat, lon, shown) ?: return@onMain
        // 提示未弹出 → 不标已弹,下次位置再试
        if (NaviActivityHost.current?.showRestrictionNotice(due.text) == true) shown += due.id
    }
}
