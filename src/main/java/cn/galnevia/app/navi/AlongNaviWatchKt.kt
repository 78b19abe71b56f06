/*
 * Advances the reminder with one fix, then passes that fix's mileage and offset to the capsule.
 */
@file:JvmName("AlongNaviWatchKt")

package cn.galnevia.app.navi

/**
 * 推进一步提醒状态,并把这次定位的里程与偏离距离交给胶囊;返回需要播报的文案(无则 null)。
 */
fun alongStep(s: AlongWatchState, capsule: SupplyCapsuleState, lat: Double, lon: Double, switchOn: Boolean): String? {
    val offer = s.step(lat, lon)
    s.lastFix?.let { f -> capsule.onFix(f.doneKm, f.offM, switchOn) }
    return offer
}
