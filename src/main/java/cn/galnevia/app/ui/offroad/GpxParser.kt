/*
 * Parses GPX bytes into a GpxDocument by streaming SAX events into a private Handler. The Handler
 * keeps a stack of element names and a text buffer, builds a point for each trkpt, rtept or wpt,
 * and files it into track segments, route segments or waypoints. parse sets up the factory, runs
 * the Handler, and turns empty input, a non-gpx root or malformed XML into GpxNotGpxException.
 * Afterwards document() picks tracks, then routes, then waypoints, taking the first with at least
 * two points. number, parseTime and normalizeTime turn coordinate, elevation and timestamp text
 * into values.
 */
package cn.galnevia.app.ui.offroad

import java.io.ByteArrayInputStream
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * 超轻量 SAX 风格的 GPX 解析器，使用 javax.xml 的 SAX。
 *
 * 对外部实体注入做显式关闭；这里只需要从 XML 事件中抽取 lat/lon/ele/time/name。
 *
 * 取点优先级：track(trk/trkseg/trkpt) > route(rte/rtept) > waypoints(wpt)。
 */
object GpxParser {
    /**
     * Thrown from startElement to abort on a wrong root element; both catch branches in parse map
     * it to GpxNotGpxException.
     */
    private class NotGpx : RuntimeException()

    private val DECIMAL = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")
    private val OFFSET_NO_COLON = Regex("([+-]\\d{2})(\\d{2})$")
    /**
     * Matches "Thh:mm" only when it is followed directly by the end, Z or a colon offset, so it
     * must run after the offset colon is inserted.
     */
    private val NO_SECONDS = Regex("T\\d{2}:\\d{2}(?=(Z|[+-]\\d{2}:\\d{2})?$)")

    fun parse(data: ByteArray): GpxDocument {
        if (data.isEmpty()) throw GpxNotGpxException()
        val handler = Handler()
        try {
            val factory = SAXParserFactory.newInstance()
            factory.isNamespaceAware = true
            // 禁止外部实体（防 XXE）
            runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            val parser = factory.newSAXParser()
            // Feeding raw bytes lets the parser detect the encoding from the XML declaration or a
            // BOM.
            parser.parse(InputSource(ByteArrayInputStream(data)), handler)
        } catch (e: NotGpx) {
            throw GpxNotGpxException()
        } catch (e: Exception) {
            // 非 XML / 坏 XML：按“非 GPX”失败提示
            throw GpxNotGpxException()
        }
        if (!handler.sawRoot) throw GpxNotGpxException()
        return handler.document()
    }

    /** GPX 惯用的严格十进制数（拒 infinity/NaN/hex）。 */
    internal fun number(s: String?): Double? {
        if (s == null || !DECIMAL.matches(s)) return null
        return s.toDoubleOrNull()
    }

    /** GPX time → epoch ms（无时区的本地化形式按 UTC）。 */
    fun parseTime(raw: String): Long? {
        if (raw.isEmpty()) return null
        val t = normalizeTime(raw)
        return try {
            // Handles strings that carry Z or a numeric offset.
            OffsetDateTime.parse(t).toInstant().toEpochMilli()
        } catch (_: Throwable) {
            try {
                // Zoneless fallback: take(19) keeps "yyyy-MM-ddTHH:mm:ss", drops fractional
                // seconds, and reads the result as UTC; any failure yields null.
                LocalDateTime.parse(t.take(19))
                    .toInstant(ZoneOffset.UTC)
                    .toEpochMilli()
            } catch (_: Throwable) {
                null
            }
        }
    }

    /** GPS 导出惯例 → RFC3339：`+0800`→`+08:00`、省略秒补 `:00`。 */
    fun normalizeTime(raw: String): String {
        var t = raw.trim()
        val m = OFFSET_NO_COLON.find(t)
        // The start index of at least 16 (the length of "yyyy-MM-ddTHH:mm") keeps the match from
        // landing inside the date-time itself. So "…T10:30+0800" becomes "…T10:30+08:00", and the
        // next step then gives "…T10:30:00+08:00".
        if (m != null && m.range.first >= 16) {
            t = t.substring(0, m.range.first) + m.groupValues[1] + ":" + m.groupValues[2]
        }
        val n = NO_SECONDS.find(t)
        if (n != null) {
            t = t.substring(0, n.range.last + 1) + ":00" + t.substring(n.range.last + 1)
        }
        return t
    }

    private class Handler : DefaultHandler() {
        /**
         * The current element is last in the list, so path[size-2] is its parent in both
         * startElement and endElement.
         */
        private val path = mutableListOf<String>()
        /**
         * Cleared at every start and end tag, so at endElement it holds only a leaf element's own
         * text.
         */
        private val text = StringBuilder()
        var sawRoot = false

        private var metaName: String? = null
        private var trkName: String? = null
        private var rteName: String? = null

        /**
         * One flat list of segments across all tracks; each trk opens a segment.
         */
        private val trkSegs = mutableListOf<MutableList<GpxPoint>>()
        private val rteSegs = mutableListOf<MutableList<GpxPoint>>()
        private val wpts = mutableListOf<GpxPoint>()
        /**
         * The point being built; ele and time replace it through copy. It is null when the
         * coordinates are invalid, which makes child elements and the closing tag ignore it.
         */
        private var cur: GpxPoint? = null

        fun document(): GpxDocument {
            val tracks = trkSegs.filter { it.isNotEmpty() }
            // The count is summed across nonempty segments. Example: a track with one point and a
            // route with three returns the route.
            if (tracks.sumOf { it.size } >= 2) {
                return GpxDocument(trkName ?: metaName, tracks)
            }
            val routes = rteSegs.filter { it.isNotEmpty() }
            if (routes.sumOf { it.size } >= 2) {
                return GpxDocument(rteName ?: metaName, routes)
            }
            if (wpts.size >= 2) {
                return GpxDocument(metaName, listOf(wpts.toList()))
            }
            // No source has two points, yet any name found is still returned.
            return GpxDocument(trkName ?: rteName ?: metaName, emptyList())
        }

        /**
         * If the parser reports an empty localName, the qName prefix is stripped instead.
         */
        private fun local(localName: String?, qName: String?): String =
            localName?.ifEmpty { null } ?: qName.orEmpty().substringAfter(':')

        private fun point(a: Attributes): GpxPoint? {
            // Coordinates are trimmed, must be strict decimals, and must lie within ±90 and ±180;
            // otherwise no point is made.
            val lat = number(a.getValue("lat")?.trim()) ?: return null
            val lon = number(a.getValue("lon")?.trim()) ?: return null
            if (!lat.isFinite() || !lon.isFinite()) return null
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
            return GpxPoint(lat, lon)
        }

        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
            val name = local(localName, qName)
            if (!sawRoot) {
                sawRoot = true
                if (name != "gpx") throw NotGpx()
            }
            path.add(name)
            text.setLength(0)

            when (name) {
                "trk" -> trkSegs.add(mutableListOf())
                "trkseg" -> {
                    val parent = path.getOrNull(path.size - 2)
                    if (parent == "trk") {
                        // 复用 trk 开始时创建的空段，避免产生多余的空段
                        if (trkSegs.lastOrNull()?.isEmpty() != true) trkSegs.add(mutableListOf())
                    }
                }
                "trkpt", "rtept", "wpt" -> cur = point(attributes)
                "rte" -> rteSegs.add(mutableListOf())
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            val name = local(localName, qName)
            val content = text.toString().trim()

            when (name) {
                "name" -> if (content.isNotEmpty()) {
                    // The first nonempty name under each parent wins; names inside points are
                    // ignored.
                    when (path.getOrNull(path.size - 2)) {
                        "gpx", "metadata" -> if (metaName == null) metaName = content
                        "trk" -> if (trkName == null) trkName = content
                        "rte" -> if (rteName == null) rteName = content
                    }
                }
                "ele" -> {
                    cur?.let {
                        val v = number(content)
                        // Elevations outside -500..9000 or not strict decimals keep the previous
                        // value.
                        if (v != null && v.isFinite() && v in -500.0..9000.0) cur = it.copy(ele = v)
                    }
                }
                "time" -> cur?.let { cur = it.copy(timeMs = parseTime(content)) }
                "trkpt" -> {
                    cur?.let {
                        // A trkpt outside any trk still gets a segment to go into.
                        if (trkSegs.isEmpty()) trkSegs.add(mutableListOf())
                        trkSegs.last().add(it)
                    }
                    cur = null
                }
                "rtept" -> {
                    cur?.let {
                        if (rteSegs.isEmpty()) rteSegs.add(mutableListOf())
                        rteSegs.last().add(it)
                    }
                    cur = null
                }
                "wpt" -> {
                    val parent = path.getOrNull(path.size - 2)
                    // Only waypoints that sit directly under gpx are kept.
                    if (cur != null && parent == "gpx") wpts.add(cur!!)
                    cur = null
                }
            }

            // The stack is popped after handling so the parent lookups above still see the current
            // element.
            if (path.isNotEmpty()) path.removeAt(path.size - 1)
            text.setLength(0)
        }
    }
}
