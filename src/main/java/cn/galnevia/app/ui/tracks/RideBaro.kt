/*
 * Chooses where ride elevation comes from: the barometer fused with GPS through BaroFusion, or GPS
 * alone. start clears the fusion state and counters, then opens a new altimeter whose callback
 * counts readings and keeps the latest hPa. If the open succeeds the source becomes BARO; if it
 * fails while on BARO, the source falls back to GPS. frameAltitude is then called once per frame,
 * and diag summarises what happened.
 */
package cn.galnevia.app.ui.tracks

import android.content.Context
import cn.galnevia.app.data.BaroFusion
import cn.galnevia.app.data.ElevSource

class RideBaro(
  private val altimeterFactory: () -> RideAltimeter,
  private val label: String,
  private val note: (String) -> Unit,
) {
  private var altimeter: RideAltimeter? = null

  /**
   * Set to true by the fallback to GPS; in this class only reset clears it.
   */
  var cutNextAlt = false

  @Volatile
  var readings = 0
    private set

  private var startedAtMs = 0L

  var source = ElevSource.GPS
    private set

  @Volatile
  private var latest = Double.NaN
  private var fusion = BaroFusion()

  @Volatile
  var firstReadingAfterMs = -1L
    private set

  val reading: Boolean get() = altimeter != null

  fun start(ctx: Context, onFallbackToGps: () -> Unit = {}) {
    start({ src, cb -> src.start(ctx, cb) }, onFallbackToGps)
  }

  /**
   * open must return whether the altimeter started and feed it the callback that receives pressure
   * in hPa.
   */
  internal fun start(open: (RideAltimeter, (Double) -> Unit) -> Boolean, onFallbackToGps: () -> Unit = {}) {
    stop()
    latest = Double.NaN
    fusion = BaroFusion()
    readings = 0
    firstReadingAfterMs = -1L
    startedAtMs = System.currentTimeMillis()
    val baro = altimeterFactory()
    val ok = open(baro) { hPa ->
      if (readings == 0) firstReadingAfterMs = System.currentTimeMillis() - startedAtMs
      readings++
      latest = hPa
    }
    if (!ok) {
      // Only a running BARO source falls back; a source still on GPS stays there without a note.
      if (source == ElevSource.BARO) switchToGps("气压计读不了", onFallbackToGps)
      return
    }
    altimeter = baro
    source = ElevSource.BARO
    note("$label:海拔走气压计(气压高度 + GPS 锚定)")
  }

  fun stop() {
    altimeter?.stop()
    altimeter = null
  }

  fun reset() {
    stop()
    source = ElevSource.GPS
    cutNextAlt = false
  }

  private fun switchToGps(why: String, onFallbackToGps: () -> Unit) {
    if (source != ElevSource.BARO) return
    source = ElevSource.GPS
    cutNextAlt = true
    onFallbackToGps()
    note("$label:海拔退回 GPS —— $why")
  }

  fun frameAltitude(gps: Double, tMs: Long): Double =
    if (source == ElevSource.BARO && altimeter != null) fusion.fuse(latest, gps, tMs / 1000.0) else gps

  fun diag(): String = when {
    source != ElevSource.BARO -> "气压:未用(没有气压计或没开读),海拔走 GPS"
    readings == 0 -> "气压:开读了但一次读数都没来过(海拔会是空的)"
    else -> "气压:共 $readings 次读数,第一个在开读后 $firstReadingAfterMs ms"
  }
}
