/*
 * Supplies deterministic test data for the off-road import screens. points() builds a synthetic
 * 900-point track, and draft() runs it through GpxImporter.prepare and build to get an
 * OffroadImport; gpxDraft() can then apply one of the canned check results. stageOnce() writes
 * login state, drafts and a last fix for a named scenario, but only the first call has any effect.
 * The gpx functions emit GPX bytes, file() and largeFile() place files in the cache directory as
 * file URIs, and readyEntries() returns a fixed four-entry result.
 */
package cn.galnevia.app.ui.offroad

import android.content.Context
import android.net.Uri
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RouteSurface
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.time.Instant
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 越野导入的测试样片:确定性轨迹、草稿、检测结果、GPX 文件与入口数据。
 */
object OffroadFixture {
    const val SAVED_ID = "fixture-offroad-saved"
    const val ENTRIES_ID = "fixture-offroad-entries"
    const val GPX_PAVED_ID = "fixture-gpx-paved"
    const val GPX_OFFROAD_ID = "fixture-gpx-offroad"
    const val AI_NOTE = "以上简介由 AI 根据路线数据撰写,仅供参考;请以实地路况与交通法规为准。"
    const val BRIEF_PAVED = "从青山湖东岸的环湖路出发,逆时针绕湖一圈,中段并入 S102 省道约 6 公里;沿线以平缓弯道为主,湖西两段村道路面较窄、会车要让。"

    /**
     * unpavedM comes from the 16000 m total by integer division, so pavedCheck(12) gives 12 *
     * 16000 / 100 = 1920.
     */
    fun pavedCheck(pct: Int) = ImportCheckResult(
        surface = "paved", unpavedPct = pct, unpavedM = pct * 16000 / 100, totalM = 16000,
        briefSummary = "绕青山湖一圈的城郊铺装环线", brief = BRIEF_PAVED, aiNote = AI_NOTE,
    )
    val offroadCheck = ImportCheckResult(
        surface = "offroad", unpavedPct = 78, unpavedM = 28000, totalM = 36200,
        hint = "超出 50% 的路段为非铺装,此段路线发布后只支持导航到最近入口。",
        briefSummary = "塔公草原深处的土路穿越",
        brief = "出塔公镇不久离开 G350,大半程是草原上的土路和碎石路,只有起终两头在公路上;沿途海拔 3600 米以上,雨后泥泞。",
        aiNote = AI_NOTE,
    )

    /** 确定性合成轨迹(900 点) */
    fun points(seed: Int = 1, withEle: Boolean = true): List<GpxPoint> {
        val n = 900
        val out = ArrayList<GpxPoint>(n)
        for (i in 0 until n) {
            // f runs from 0 at the first point to 1 at the last, so the track drifts 0.18 in
            // latitude and 0.22 in longitude, with sine and cosine wobble on top.
            val f = i.toDouble() / (n - 1)
            val lat = 30.05 + f * 0.18 + sin(f * 26 + seed) * 0.012
            val lon = 101.70 + f * 0.22 + cos(f * 19 + seed) * 0.010
            // The main term peaks where f * 0.85 = 0.5, at f ≈ 0.588, giving about 4250 m plus an
            // 18 m ripple.
            val ele = 2600 + 1650 * sin(f * PI * 0.85) + 18 * sin(f * 140)
            // Points are 12 s apart, so the track spans 899 * 12 = 10788 s.
            out.add(GpxPoint(lat, lon, if (withEle) ele else null, 1_777_600_000_000L + i * 12_000L))
        }
        return out
    }

    /** 由合成轨迹经 GpxImporter 生成的线下草稿 */
    fun draft(id: String, seed: Int = 1): OffroadImport {
        val gpx = GpxDocument("塔公草原土路", listOf(points(seed, withEle = false)))
        // If prepare does not return Ok, a PreparedTrack is built directly from the same points.
        val prepared = (GpxImporter.prepare(gpx) as? ImportResult.Ok)?.value
            ?: PreparedTrack(null, points(seed, withEle = false), null)
        // The coordinate lambda passes lat and lon through unchanged as doubles. The cast means
        // any non-Ok result throws here.
        val draft = (GpxImporter.build(prepared, "tagong.gpx", id, 1_792_400_000_000L) { lat, lon ->
            lat.toDouble() to lon.toDouble()
        } as ImportResult.Ok<OffroadImport>).value
        return draft
    }

    fun gpxDraft(id: String, title: String, seed: Int, check: ImportCheckResult? = null): OffroadImport =
        draft(id, seed).copy(title = title).let { if (check != null) it.applyCheck(check, 1_792_400_000_000L) else it }

    /**
     * 单次注入:按场景名写入登录态、草稿与定位。
     */
    @Volatile
    private var staged = false
    fun stageOnce(ctx: Context, name: String) {
        // The flag is set before any write, so a later call returns at once, even with a different
        // scenario name.
        if (staged) return
        staged = true
        if (name == "offroad-entries-needlogin" || name == "offroad-gpx-nologin") {
            ProfileStore.clearFixtureSession()
        } else {
            ProfileStore.installFixtureSession()
        }
        val store = OffroadImportStore.of(ctx)
        store.save(draft(SAVED_ID).copy(
            title = "川西 · 塔公草原土路",
            publishedRouteId = if (name == "offroad-published") "r_fixture" else null,
        ))
        store.save(draft(ENTRIES_ID).copy(title = "折多山垭口支线"))
        if (name == "offroad-rows") {
            store.save(draft("fixture-offroad-row-a", 3).copy(
                title = "阿里大北线 · 狮泉河—改则", surface = RouteSurface.Offroad.api, publishedRouteId = "r_x"))
        }
        // This covers every "offroad-gpx-" scenario, including offroad-gpx-nologin, which gets
        // both drafts but no session.
        if (name.startsWith("offroad-gpx-")) {
            // 铺装放行态草稿
            store.save(gpxDraft(GPX_PAVED_ID, "临安 · 青山湖环线", 2, pavedCheck(12)))
            // 非铺装被拦态草稿
            store.save(gpxDraft(GPX_OFFROAD_ID, "塔公草原土路穿越", 4, offroadCheck))
        }
        // entries-noloc 不种定位
        if (name != "offroad-entries-noloc") LastFix.update(30.020, 101.800)
    }

    // ── GPX 样片 ───────────────────────────────────────
    fun gpx(withEle: Boolean): ByteArray = buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        append("""<gpx version="1.1" creator="fixture" xmlns="http://www.topografix.com/GPX/1/1">""")
        append("<trk><name>塔公草原土路</name><trkseg>")
        for (p in points(1, withEle)) {
            append("""<trkpt lat="${p.lat}" lon="${p.lon}">""")
            // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
            p.ele?.let { append("<ele>%.1f</ele>".format(Locale.ROOT, it)) }
            // Instant.toString writes ISO-8601 in UTC.
            p.timeMs?.let { append("<time>${Instant.ofEpochMilli(it)}</time>") }
            append("</trkpt>")
        }
        append("</trkseg></trk></gpx>")
    }.toByteArray()

    fun gpxAbroad(): ByteArray = buildString {
        append("<gpx version=\"1.1\"><trk><trkseg>")
        // Latitude steps by 0.001 at a fixed longitude, with no elevation, time or namespace.
        for (i in 0 until 50) append("<trkpt lat=\"${35.0 + i * 0.001}\" lon=\"139.0\"/>")
        append("</trkseg></trk></gpx>")
    }.toByteArray()

    fun gpxDisjoint(): ByteArray = buildString {
        append("<gpx version=\"1.1\"><trk><trkseg>")
        // The first segment spans latitude 30.0 to 30.0145. The second starts at 30.2, so about
        // 0.1855° separates the two segments.
        for (i in 0 until 30) append("<trkpt lat=\"${30.0 + i * 0.0005}\" lon=\"101.8\"/>")
        append("</trkseg><trkseg>")
        for (i in 0 until 30) append("<trkpt lat=\"${30.2 + i * 0.0005}\" lon=\"101.8\"/>")
        append("</trkseg></trk></gpx>")
    }.toByteArray()

    fun file(ctx: Context, name: String, data: ByteArray): Uri {
        // Each call with the same name overwrites the earlier file.
        val f = File(ctx.cacheDir, "offroad-$name.gpx")
        f.writeBytes(data)
        return Uri.fromFile(f)
    }

    @Throws(IOException::class)
    fun largeFile(ctx: Context): Uri {
        val f = File(ctx.cacheDir, "offroad-large.gpx")
        // Only a file of 20 MiB or less is resized. A file already past that size is reused as is.
        if (f.length() <= 20 * 1024 * 1024L) {
            // This extends the file to 20972544 bytes without writing any content.
            RandomAccessFile(f, "rw").use { it.setLength(20L * 1024 * 1024 + 1024) }
        }
        return Uri.fromFile(f)
    }

    // ── 入口 ──────────────────────────────────────────────────────
    fun readyEntries(mine: Boolean): OffroadEntriesResult {
        fun e(i: Int, kind: String, lat: Double, lon: Double, d: Int, note: String?) = OffroadEntry(
            seq = i, kind = kind, lat = lat, lon = lon,
            trkLat = if (mine) lat + 0.0004 else null, trkLon = if (mine) lon else null,
            alongM = d, snapM = 40, place = note,
        )
        // The last alongM, 36200, equals offroadCheck's totalM.
        return OffroadEntriesResult("ready", listOf(
            e(0, "start", 30.051, 101.712, 0, "塔公镇附近"),
            e(1, "join", 30.110, 101.790, 11_400, null),
            e(2, "join", 30.162, 101.851, 23_800, "新都桥镇附近"),
            e(3, "end", 30.228, 101.918, 36_200, null),
        ))
    }
}
