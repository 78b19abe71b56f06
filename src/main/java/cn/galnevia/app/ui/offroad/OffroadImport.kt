/*
 * Holds one GPX-imported off-road copy as a serializable record: the track as an encoded polyline
 * with per-point elevation, plus optional check results, entries and a published route id. Derived
 * views decode the polyline on each read, build a list summary with a thumbnail of at most 200
 * points, and report check state. applyCheck, copyCheck and copyEdit return new copies that
 * replace only check fields or the title, leaving track data untouched.
 */
package cn.galnevia.app.ui.offroad

import cn.galnevia.app.data.RouteSurface
import kotlinx.serialization.Serializable

/** 一条 GPX 导入的越野副本。 */
@Serializable
data class OffroadImport(
    val v: Int = FORMAT_VERSION,
    val id: String,
    val title: String,
    val surface: String,
    val importedAt: Long,
    val fileName: String,

    val polyline: String,                   // 编码折线
    val ele: List<Double?>,                 // 逐点海拔
    val distanceM: Int,
    val ascentM: Int? = null,
    val maxEleM: Int? = null,
    val durationS: Int? = null,

    val entries: OffroadEntriesResult? = null,
    val entriesAt: Long? = null,
    val publishedRouteId: String? = null,   // 已发布路线 id

    val unpavedPct: Int? = null,
    val briefSummary: String? = null,
    val brief: String? = null,
    val aiNote: String? = null,
    val hint: String? = null,
    val checkedAt: Long? = null,
) {
    /**
     * Decoded again on every read and not cached, so each use re-parses the whole string.
     */
    val points: List<Pair<Double, Double>> get() = OffroadPolyline.decode(polyline)

    /**
     * Each access decodes and simplifies the full track for the thumbnail; the published flag is
     * true whenever publishedRouteId is set.
     */
    val summary: OffroadImportSummary get() = OffroadImportSummary(
        id, title, surface, importedAt,
        distanceM, thumb(points),
        publishedRouteId != null,
        checkedAt,
    )

    val checked: Boolean get() = checkedAt != null

    /**
     * An unchecked copy is never paved, even if surface already equals the paved api value.
     */
    val isPaved: Boolean get() = checked && surface == RouteSurface.Paved.api

    /** 简报文本：优先非空 brief，否则非空 briefSummary。 */
    val briefText: String? get() = (brief?.takeIf { it.isNotEmpty() } ?: briefSummary?.takeIf { it.isNotEmpty() })

    /** 把判路结果写入副本。 */
    fun applyCheck(r: ImportCheckResult, atMs: Long): OffroadImport = copy(
        surface = r.surface, unpavedPct = r.unpavedPct,
        briefSummary = r.briefSummary, brief = r.brief,
        aiNote = r.aiNote, hint = r.hint, checkedAt = atMs,
    )

    /** 从另一份副本复制判路结果。 */
    fun copyCheck(o: OffroadImport): OffroadImport = copy(
        surface = o.surface, unpavedPct = o.unpavedPct,
        briefSummary = o.briefSummary, brief = o.brief,
        aiNote = o.aiNote, hint = o.hint, checkedAt = o.checkedAt,
    )

    /** 从另一份副本复制用户的编辑（标题）。 */
    fun copyEdit(o: OffroadImport): OffroadImport = copy(title = o.title)

    companion object {
        // Default for v, written into every serialized copy.
        const val FORMAT_VERSION = 1

        /** 缩略图用 ≤200 点折线编码。 */
        fun thumb(pts: List<Pair<Double, Double>>): String {
            // simplify 返回保留下来的点的下标
            val kept = GpxImporter.simplify(pts.map { GpxPoint(it.first, it.second) }, 200)
            // kept holds indices into pts, so the original coordinates are re-encoded in kept
            // order.
            return OffroadPolyline.encode(kept.map { pts[it] })
        }
    }
}
