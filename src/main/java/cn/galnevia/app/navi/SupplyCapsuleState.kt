package cn.galnevia.app.navi

/**
 * 沿途补给胶囊的显示状态(只在主线程读写)。
 *
 * 装上本程站点里程后,每个定位点按沿途里程找前方最近的站,生成胶囊文字;
 * 偏离路线、开关关着、本程隐藏或前方没站时收起。面板打开时冻结,不随定位变。
 */
class SupplyCapsuleState(private val clock: () -> Long) {

    /** 胶囊上显示的内容:文字、补给方式、到下一站的公里数。 */
    data class Shown(val text: String, val charge: Boolean, val km: Double)

    /** 当前显示的内容;收起为 null。 */
    var shown: Shown? = null
        private set

    /** 显示内容变化时回调(主线程);null = 收起。 */
    var onChange: ((Shown?) -> Unit)? = null

    /** 本程已交给 SDK 的途经点。 */
    val viaHanded = SupplyVia.Handed()

    private var stationsKm: List<Double> = emptyList()
    private var charge = false
    private var armed = false
    private var hiddenThisTrip = false
    var frozen = false
        private set
    private var lastDoneKm: Double? = null
    private var lastOffM = 0.0
    private var shownAtMs = 0L

    /** 新行程:清掉上一程的一切。 */
    fun beginTrip() {
        armed = false
        hiddenThisTrip = false
        frozen = false
        stationsKm = emptyList()
        lastDoneKm = null
        viaHanded.clear()
        set(null)
    }

    /** 装上本程站点里程(公里,升序)。 */
    fun arm(stationsKm: List<Double>, charge: Boolean) {
        this.stationsKm = stationsKm.sorted()
        this.charge = charge
        armed = true
    }

    /** 收车。 */
    fun disarm() {
        armed = false
        stationsKm = emptyList()
        lastDoneKm = null
        viaHanded.clear()
        set(null)
    }

    /** 胶囊此刻能不能显示。 */
    fun mayShow(switchOn: Boolean, wanted: Boolean): Boolean = armed && switchOn && wanted && !hiddenThisTrip

    /** 本程不再显示。 */
    fun hideThisTrip() {
        hiddenThisTrip = true
        set(null)
    }

    /** 面板开着时冻结;解冻后按最近一次定位重算。 */
    fun setFrozen(v: Boolean) {
        frozen = v
        if (!v) recompute(true)
    }

    /** 开关变了:关掉立即收起,打开按最近一次定位重算。 */
    fun switchChanged(on: Boolean) {
        switchOn = on
        if (!on) set(null) else recompute(true)
    }

    private var switchOn = true

    /** 一个定位点:沿途里程 [doneKm]、离路线 [offM] 米。 */
    fun onFix(doneKm: Double, offM: Double, switchOn: Boolean) {
        this.switchOn = switchOn
        lastOffM = offM
        // Off-route fixes keep the last good mileage.
        if (offM <= OFF_ROUTE_M) lastDoneKm = doneKm
        recompute(false)
    }

    private fun recompute(force: Boolean) {
        if (frozen) return
        val done = lastDoneKm
        if (!armed || !switchOn || hiddenThisTrip || done == null || lastOffM > OFF_ROUTE_M) { set(null); return }
        val next = stationsKm.firstOrNull { it >= done }
        if (next == null) { set(null); return }
        val km = next - done
        val text = SupplyCapsule.text(km, charge) ?: run { set(null); return }
        val cur = shown
        // Same text: nothing to do. A changed distance on the same station refreshes at most every
        // REFRESH_MS, so the pill does not flicker on every fix.
        if (cur != null && cur.text == text) return
        if (!force && cur != null && cur.charge == charge && clock() - shownAtMs < REFRESH_MS &&
            SupplyCapsule.distText(cur.km) != "就在前面" && km >= 1.0) return
        set(Shown(text, charge, km))
    }

    private fun set(v: Shown?) {
        if (v == shown) return
        shown = v
        shownAtMs = clock()
        // null means collapse.
        onChange?.invoke(v)
    }

    private companion object {
        const val OFF_ROUTE_M = 2000.0
        const val REFRESH_MS = 10_000L
    }
}
