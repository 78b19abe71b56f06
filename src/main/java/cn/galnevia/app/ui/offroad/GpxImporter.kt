package cn.galnevia.app.ui.offroad

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import cn.galnevia.app.data.RouteSurface
import cn.galnevia.app.data.TrackMath

import java.io.ByteArrayOutputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * GPX import pipeline: read the picked uri with a size guard, parse with GpxParser, gate the
 * points (in-China box, contiguity, minimum length), simplify, convert and assemble an OffroadImport.
 */
object GpxImporter {

    /** Upper bound on the bytes read from a picked file (20 MB). */
    const val MAX_FILE_BYTES = 20 * 1024 * 1024
    /** Maximum number of points kept after simplification. */
    const val MAX_POINTS = 3000
    /** Largest allowed gap, in meters, between the end of one kept segment and the start of the next. */
    const val MAX_SEGMENT_GAP_M = 5_000.0
    /** Minimum track length, in meters, for an import to be accepted. */
    const val MIN_LENGTH_M = 100.0
    /** Maximum code points of the generated default title. */
    const val TITLE_MAX_CHARS = 60

    /**
     * Read the picked uri fully, returning its bytes and display name. The size reported by the
     * provider is checked first, and the stream is additionally capped while reading, so a provider
     * that under-reports its size cannot push an unbounded file into memory. An over-size file yields
     * TOO_LARGE; a stream that cannot be opened or read yields NOT_GPX.
     *
     * The display name falls back to the uri's last path segment, or "track.gpx" when there is none.
     */
    fun readUri(ctx: Context, uri: Uri): ImportResult<Pair<ByteArray, String>> {
        val resolver = ctx.contentResolver
        // Used when the provider query fails or returns no display name.
        val displayName = uri.lastPathSegment?.substringAfterLast('/') ?: "track.gpx"
        var name = displayName
        var size = -1L
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }
                            ?.let { name = c.getString(it) ?: name }
                        c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }
                            ?.let { if (!c.isNull(it)) size = c.getLong(it) }
                    }
                }
        }
        // Size stays -1 when the provider reports none, so this check only rejects sizes that are
        // known; the read loop still enforces the cap.
        if (size > MAX_FILE_BYTES) return ImportResult.Fail(GpxImportError.TOO_LARGE)
        // Stream with an independent running cap; an open/read failure maps to NOT_GPX.
        val bytes = runCatching {
            // A null stream falls through to NOT_GPX, the same as a read exception.
            resolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(64 * 1024)
                var total = 0
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // A return inside runCatching and use still exits readUri, because both are
                    // inline, so TOO_LARGE is not swallowed into NOT_GPX.
                    if (total > MAX_FILE_BYTES) return ImportResult.Fail(GpxImportError.TOO_LARGE)
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
        }.getOrNull() ?: return ImportResult.Fail(GpxImportError.NOT_GPX)
        return ImportResult.Ok(bytes to name)
    }

    /**
     * Geometry gates over an already-parsed [GpxDocument]; no IO and no coordinate conversion.
     * Keeps only in-China points, rejects files with too few kept points or too many dropped ones,
     * rejects disjoint segments, rejects tracks shorter than [MIN_LENGTH_M], derives the duration
     * from the first and last timestamps, and simplifies to at most [MAX_POINTS] points.
     */
    fun prepare(doc: GpxDocument): ImportResult<PreparedTrack> {
        val raw = doc.segments.sumOf { it.size }
        if (raw < 2) return ImportResult.Fail(GpxImportError.OUT_OF_SERVICE)   // covers 0- and 1-point files
        // Segments left empty by the box filter are dropped, so first() and last() below are safe.
        val kept = doc.segments.map { seg -> seg.filter { inChinaBox(it.lat, it.lon) } }.filter { it.isNotEmpty() }
        val keptCount = kept.sumOf { it.size }
        val dropped = raw - keptCount
        // A single kept point can never form a track.
        if (keptCount < 2) return ImportResult.Fail(GpxImportError.OUT_OF_SERVICE)
        // Tolerate a few dropped points (at most 2, or at most 5% of the file); reject otherwise.
        if (dropped > 2 && dropped * 20 > raw) return ImportResult.Fail(GpxImportError.OUT_OF_SERVICE)
        // The kept segments are concatenated into one polyline, so adjacent segments that are further
        // apart than MAX_SEGMENT_GAP_M are treated as separate trips and the file is rejected.
        if ((1 until kept.size).any { haversine(kept[it - 1].last(), kept[it].first()) > MAX_SEGMENT_GAP_M }) {
            return ImportResult.Fail(GpxImportError.DISJOINT)
        }
        val pts = kept.flatten()
        if (lengthM(pts) < MIN_LENGTH_M) return ImportResult.Fail(GpxImportError.OUT_OF_SERVICE)  // stationary/glitch
        // The first and last points that carry a time, so untimed points at either end are
        // ignored.
        val t0 = pts.firstOrNull { it.timeMs != null }?.timeMs
        val t1 = pts.lastOrNull { it.timeMs != null }?.timeMs
        // Duration is kept only when positive and at most 30 days.
        val duration = if (t0 != null && t1 != null) {
            ((t1 - t0) / 1000.0).takeIf { it > 0 && it <= 2_592_000.0 }?.roundToInt()
        } else null
        val simplified = simplify(pts, MAX_POINTS).map { pts[it] }
        return ImportResult.Ok(PreparedTrack(doc.name, simplified, duration))
    }

    /** Haversine distance between two points, in meters, via the shared [TrackMath] implementation. */
    fun haversine(a: GpxPoint, b: GpxPoint): Double =
        TrackMath.haversine(a.lat, a.lon, b.lat, b.lon)

    /** Sum of the haversine distances between consecutive points, in meters. */
    fun lengthM(pts: List<GpxPoint>): Double {
        var d = 0.0
        for (i in 1 until pts.size) d += haversine(pts[i - 1], pts[i])
        return d
    }

    /**
     * Ramer–Douglas–Peucker simplification down to at most [maxPoints] points; returns the kept
     * indices in ascending order. Points are projected to local meters relative to the first point
     * so the distance test is in meters. The tolerance is doubled from 1 m until the result fits,
     * then refined by 12 bisection steps.
     */
    fun simplify(pts: List<GpxPoint>, maxPoints: Int): List<Int> {
        val n = pts.size
        // Nothing to simplify, so every index is returned unchanged.
        if (n <= maxPoints || n <= 2) return (0 until n).toList()
        val mLat = 110_540.0
        // Equirectangular projection using the mean latitude: meters per degree of longitude
        // shrink with cos(latitude).
        val mLon = 111_320.0 * cos(pts.sumOf { it.lat } / n * PI / 180)
        val lon0 = pts[0].lon
        val lat0 = pts[0].lat
        val gx = DoubleArray(n) { (pts[it].lon - lon0) * mLon }
        val gy = DoubleArray(n) { (pts[it].lat - lat0) * mLat }

        fun run(eps: Double): BooleanArray {
            val keep = BooleanArray(n)
            keep[0] = true
            keep[n - 1] = true
            // An explicit stack instead of recursion, so long tracks cannot overflow the call
            // stack.
            val stack = ArrayDeque<Pair<Int, Int>>()
            stack.addLast(0 to n - 1)
            while (stack.isNotEmpty()) {
                val (s, e) = stack.removeLast()
                if (e - s <= 1) continue
                var worst = -1
                var worstD = -1.0
                val ax = gx[s]; val ay = gy[s]; val dx = gx[e] - ax; val dy = gy[e] - ay
                val len2 = dx * dx + dy * dy
                for (i in s + 1 until e) {
                    // Coincident endpoints, as on a closed loop, give no line to project onto, so
                    // the distance from the start point is used instead.
                    val d = if (len2 == 0.0) {
                        val ex = gx[i] - ax; val ey = gy[i] - ay; ex * ex + ey * ey
                    } else {
                        val t = (((gx[i] - ax) * dx + (gy[i] - ay) * dy) / len2).coerceIn(0.0, 1.0)
                        val px = gx[i] - ax - t * dx; val py = gy[i] - ay - t * dy; px * px + py * py
                    }
                    if (d > worstD) { worstD = d; worst = i }
                }
                // Distances are squared, so they are compared against eps squared to avoid a sqrt
                // per point.
                if (worstD > eps * eps) {
                    keep[worst] = true
                    stack.addLast(s to worst); stack.addLast(worst to e)
                }
            }
            return keep
        }

        fun count(keep: BooleanArray) = keep.count { it }
        var epsLo = 0.0
        var keepHi = run(1.0)
        var epsHi = 1.0
        // Doubles eps until the result fits; epsLo keeps the last value that kept too many points,
        // and stays 0 if 1 m already fits.
        while (count(keepHi) > maxPoints) { epsLo = epsHi; epsHi *= 2; keepHi = run(epsHi) }
        var lo = epsLo
        var hi = epsHi
        var hiKeep = keepHi
        // hiKeep always fits maxPoints; 12 halvings narrow the bracket to 1/4096 of its start
        // width.
        for (i in 0 until 12) {
            val mid = (lo + hi) / 2
            val k = run(mid)
            if (count(k) <= maxPoints) { hi = mid; hiKeep = k } else { lo = mid }
        }
        val idx = ArrayList<Int>()
        for (i in 0 until n) if (hiKeep[i]) idx.add(i)
        return idx
    }

    /**
     * Convert the prepared points with [convert], encode the polyline, compute the stats and assemble
     * the [OffroadImport]. Returns CONVERT_UNAVAILABLE when any point cannot be converted.
     */
    fun build(
        p: PreparedTrack,
        fileName: String,
        id: String = UUID.randomUUID().toString().uppercase(),
        nowMs: Long = System.currentTimeMillis(),
        convert: (Double, Double) -> Pair<Double, Double>? = OffroadCoord::bd09,
    ): ImportResult<OffroadImport> {
        val converted = ArrayList<Pair<Double, Double>>(p.points.size)
        for (point in p.points) {
            // The first point that cannot be converted aborts the whole build.
            converted.add(convert(point.lat, point.lon) ?: return ImportResult.Fail(GpxImportError.CONVERT_UNAVAILABLE))
        }
        // Elevations stay index-aligned with the converted points.
        val ele = p.points.map { it.ele }
        val stats = OffroadStats.of(converted, ele)
        return ImportResult.Ok(
            OffroadImport(
                id = id,
                title = defaultTitle(p.name, fileName),
                surface = RouteSurface.Mixed.api,
                importedAt = nowMs,
                fileName = fileName,
                polyline = OffroadPolyline.encode(converted),
                ele = ele,
                distanceM = stats.distanceM,
                ascentM = stats.ascentM,
                maxEleM = stats.maxEleM,
                durationS = p.durationS,
            )
        )
    }

    /**
     * Default track title: the trimmed `<name>` if present, otherwise the trimmed filename stem
     * (name minus extension), otherwise a fixed default; limited to [TITLE_MAX_CHARS] code points.
     */
    fun defaultTitle(name: String?, fileName: String): String {
        val raw = name?.trim().orEmpty()
        // For example, "a.b.gpx" gives "a.b" and a name with no dot is kept whole; ".gpx" trims to
        // empty and takes the fixed default.
        val base = raw.ifEmpty { fileName.substringBeforeLast('.', fileName).trim() }
        return cpTake(base.ifEmpty { "导入的轨迹" }, TITLE_MAX_CHARS)
    }

    /** First [n] code points of [s], so surrogate pairs are never split. */
    fun cpTake(s: String, n: Int): String {
        if (s.codePointCount(0, s.length) <= n) return s
        // For example, with n = 2, "a😀b" gives "a😀", which is 3 chars because the emoji is a
        // surrogate pair.
        return s.substring(0, s.offsetByCodePoints(0, n))
    }

    /**
     * Read, parse, gate and assemble a picked .gpx [uri] on the Default dispatcher. A file that cannot
     * be read or parsed yields NOT_GPX; the gate failures come from [prepare] and [build].
     */
    suspend fun load(ctx: Context, uri: Uri): ImportResult<OffroadImport> = withContext(Dispatchers.Default) {
        val (bytes, fileName) = when (val r = readUri(ctx, uri)) {
            is ImportResult.Fail -> return@withContext r
            is ImportResult.Ok -> r.value
        }
        val doc = try {
            GpxParser.parse(bytes)
        } catch (e: GpxNotGpxException) {
            return@withContext ImportResult.Fail(GpxImportError.NOT_GPX)
        }
        val prepared = when (val r = prepare(doc)) {
            is ImportResult.Fail -> return@withContext r
            is ImportResult.Ok -> r.value
        }
        build(prepared, fileName)
    }

    /** Rough bounding box of China used to keep only in-country points. */
    fun inChinaBox(lat: Double, lon: Double): Boolean =
        lat in 3.0..54.0 && lon in 73.0..136.0
}
