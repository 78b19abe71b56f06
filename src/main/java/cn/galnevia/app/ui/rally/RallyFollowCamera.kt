package cn.galnevia.app.ui.rally

import kotlin.math.roundToLong

// ============================================================
// 跟随视角:只在可见成员的集合或位置变了时才重新取景。
// ============================================================
object RallyFollowCamera {
  // 把各点按「id@lat,lon」(坐标取四位小数)拼成排序后的指纹;没有点时返回 null。
  fun fingerprint(pts: List<Pt>): String? =
    if (pts.isEmpty()) null
    else pts.map { "${it.id}@${(it.lat * 10000.0).roundToLong()},${(it.lon * 10000.0).roundToLong()}" }
      .sorted().joinToString(";")

  // 指纹存在且与上一次不同时才需要重新取景。
  fun shouldRefit(last: String?, now: String?): Boolean =
    now != null && now != last

  // 参与取景的一个点。
  data class Pt(val id: String, val lat: Double, val lon: Double)
}
