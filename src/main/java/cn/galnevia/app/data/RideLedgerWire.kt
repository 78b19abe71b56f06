/*
 * Converts ride ledger entries to and from a JSON array, which can be gzip-compressed and
 * base64-wrapped. Decoding runs base64, then bounded gunzip, then JSON parse, then decodeEntry on
 * each element. An element that fails validation is kept verbatim in passthrough instead of being
 * dropped. Encoding sorts entries by id, appends passthrough, then gzips. Unknown object keys
 * survive a round trip through extra, while owner is dropped on document decode and left out on
 * document encode.
 */
package cn.galnevia.app.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.TreeMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 骑行台账的纯 Kotlin 线上编解码(kotlinx.serialization.json + java.util.zip)。
 *
 *  - 解码:entry 必填字段缺/错型 → 该条目不进 entries,原样放入 passthrough;
 *  - 编码:空值省略,键按 java.util.TreeMap(String 自然序)排列;extra 中的未知字段原样透传。
 *
 * documentJson = 条目数组(entries + passthrough)紧凑 JSON。gz 帧:
 * documentGz = gzip(documentJson)。
 */
object RideLedgerWire {

    /** gzip 字节上限:2 MB。 */
    const val MAX_GZIP_BYTES = 2_097_152

    /**
     * entries holds the array elements that passed validation; passthrough holds every other
     * element in its original order.
     */
    class Doc(val entries: List<RideLedgerEntry>, val passthrough: List<JsonElement>)

    /** 解码一条 entry:非对象或已知必填字段缺/错型 → null。 */
    fun decodeEntry(el: JsonElement, keepOwner: Boolean): RideLedgerEntry? {
        val obj = el as? JsonObject ?: return null
        return try { parse(obj, keepOwner) } catch (_: Bad) { null }
    }
    /**
     * Overriding fillInStackTrace skips stack capture, so throwing Bad as control flow stays
     * cheap.
     */
    private class Bad : RuntimeException() { override fun fillInStackTrace(): Throwable = this }

    private fun parse(o: JsonObject, keepOwner: Boolean): RideLedgerEntry {
        // Each reader maps an absent key or JSON null to null and throws Bad when a present value
        // has the wrong JSON type. Any single Bad rejects the whole entry.
        fun str(k: String): String? { val e = o[k] ?: return null; if (e is JsonNull) return null
            val p = e as? JsonPrimitive ?: throw Bad(); if (!p.isString) throw Bad(); return p.content }
        fun long(k: String): Long? { val e = o[k] ?: return null; if (e is JsonNull) return null
            val p = e as? JsonPrimitive ?: throw Bad(); if (p.isString) throw Bad()
            // Only unquoted integer literals pass, so "5", 1.5 and 1e3 are rejected. A literal
            // beyond Long range, such as 9223372036854775808, fails toLongOrNull and also throws
            // Bad.
            if (!KLONG.matches(p.content)) throw Bad(); return p.content.toLongOrNull() ?: throw Bad() }
        // 3000000000 fits a Long but exceeds Int.MAX_VALUE, so it is rejected rather than wrapped.
        fun iint(k: String): Int? { val l = long(k) ?: return null; if (l < Int.MIN_VALUE || l > Int.MAX_VALUE) throw Bad(); return l.toInt() }
        fun bool(k: String): Boolean? { val e = o[k] ?: return null; if (e is JsonNull) return null
            // Accepts only the bare literals true and false; the string "true" is rejected.
            val p = e as? JsonPrimitive ?: throw Bad(); if (p.isString || (p.content != "true" && p.content != "false")) throw Bad(); return p.content == "true" }
        fun strs(k: String): List<String>? { val e = o[k] ?: return null; if (e is JsonNull) return null
            // One non-string element, null included, rejects the list and therefore the entry.
            val a = e as? JsonArray ?: throw Bad(); return a.map { x -> val p = x as? JsonPrimitive ?: throw Bad(); if (!p.isString) throw Bad(); p.content } }

        // owner is type-checked even when keepOwner is false, so an owner of the wrong type still
        // rejects the entry.
        val owner = str("owner")
        val id = str("id") ?: throw Bad()
        // The fields followed by ?: throw Bad are required: id, startedAt, endedAt, source,
        // distanceM, durationS and updatedAt.
        return RideLedgerEntry(
            id = id, owner = if (keepOwner) owner else null,
            startedAt = long("startedAt") ?: throw Bad(), endedAt = long("endedAt") ?: throw Bad(),
            tz = str("tz"), source = str("source") ?: throw Bad(),
            distanceM = iint("distanceM") ?: throw Bad(), durationS = iint("durationS") ?: throw Bad(),
            distanceSrc = str("distanceSrc"),
            ascentM = iint("ascentM"), maxAltM = iint("maxAltM"), maxSpeedKmh = iint("maxSpeedKmh"),
            leanLeftDeg = iint("leanLeftDeg"), leanRightDeg = iint("leanRightDeg"),
            hardAccel = iint("hardAccel"), hardBrake = iint("hardBrake"), night = bool("night"),
            vehicleId = str("vehicleId"), vehicleName = str("vehicleName"),
            provinces = strs("provinces"), cities = strs("cities"),
            placesTriedAt = long("placesTriedAt"), trackId = str("trackId"),
            photoCount = iint("photoCount"), replicateRouteId = str("replicateRouteId"),
            updatedAt = long("updatedAt") ?: throw Bad(), deleted = bool("deleted"),
            extra = o.filterKeys { it !in KNOWN }.filterValues { it !is JsonNull })
    }

    /**
     * Keys outside this set go into extra on decode, minus null-valued ones, which is how unknown
     * fields pass through unchanged.
     */
    private val KNOWN = setOf("id","owner","startedAt","endedAt","tz","source","distanceM","durationS",
        "distanceSrc","ascentM","maxAltM","maxSpeedKmh","leanLeftDeg","leanRightDeg","hardAccel","hardBrake",
        "night","vehicleId","vehicleName","provinces","cities","placesTriedAt","trackId","photoCount",
        "replicateRouteId","updatedAt","deleted")

    /** 把条目写成 JsonObject(extra 先垫底,已知键后写覆盖)。includeOwner=false 省略 owner。 */
    fun encodeEntry(e: RideLedgerEntry, includeOwner: Boolean): JsonObject {
        // Seeding the map with extra first lets the known fields written below replace same-named
        // keys. The TreeMap emits all keys in String natural order.
        val m = TreeMap<String, JsonElement>(e.extra)
        fun put(k: String, v: Any?) {
            when (v) {
                // Null fields are omitted, so a null field and an absent key encode identically.
                null -> {}
                is String -> m[k] = JsonPrimitive(v)
                is Int -> m[k] = JsonPrimitive(v)
                is Long -> m[k] = JsonPrimitive(v)
                is Boolean -> m[k] = JsonPrimitive(v)
                is List<*> -> m[k] = JsonArray(v.map { JsonPrimitive(it as String) })
            }
        }
        put("id", e.id); if (includeOwner) put("owner", e.owner)
        put("startedAt", e.startedAt); put("endedAt", e.endedAt); put("tz", e.tz); put("source", e.source)
        put("distanceM", e.distanceM); put("durationS", e.durationS); put("distanceSrc", e.distanceSrc)
        put("ascentM", e.ascentM); put("maxAltM", e.maxAltM); put("maxSpeedKmh", e.maxSpeedKmh)
        put("leanLeftDeg", e.leanLeftDeg); put("leanRightDeg", e.leanRightDeg)
        put("hardAccel", e.hardAccel); put("hardBrake", e.hardBrake); put("night", e.night)
        put("vehicleId", e.vehicleId); put("vehicleName", e.vehicleName)
        put("provinces", e.provinces); put("cities", e.cities)
        put("placesTriedAt", e.placesTriedAt); put("trackId", e.trackId); put("photoCount", e.photoCount)
        put("replicateRouteId", e.replicateRouteId); put("updatedAt", e.updatedAt); put("deleted", e.deleted)
        return JsonObject(m)
    }

    /**
     * entries + 原样透传的 passthrough → 紧凑 JSON 数组。entries 按 id 排序后编码(不含 owner),
     * passthrough 按原顺序接在后面。
     */
    fun encodeDocJson(entries: List<RideLedgerEntry>, passthrough: List<JsonElement> = emptyList()): String {
        // sortedBy is stable, so entries sharing an id keep their input order. Passthrough
        // elements follow unchanged.
        val all = entries.sortedBy { it.id }.map { encodeEntry(it, false) } + passthrough
        return JsonArray(all).toString()
    }

    /** 解码 documentJson → (可解析 entries, passthrough 其余元素)。解析失败或非数组 → null。 */
    fun decodeDocJson(text: String): Doc? {
        val root = runCatching { Json.parseToJsonElement(text) }.getOrNull()
        val arr = root as? JsonArray ?: return null
        val entries = mutableListOf<RideLedgerEntry>(); val passthrough = mutableListOf<JsonElement>()
        // An element that does not decode as an entry goes to passthrough, so re-encoding this Doc
        // keeps it.
        for (el in arr) { val e = decodeEntry(el, false); if (e != null) entries.add(e) else passthrough.add(el) }
        return Doc(entries, passthrough)
    }

    fun encodeGz(entries: List<RideLedgerEntry>, passthrough: List<JsonElement> = emptyList()): ByteArray {
        val bos = ByteArrayOutputStream()
        // use closes the GZIPOutputStream, which writes the gzip trailer before bos is read.
        GZIPOutputStream(bos).use { it.write(encodeDocJson(entries, passthrough).toByteArray(Charsets.UTF_8)) }
        return bos.toByteArray()
    }

    /** 解 gz → Doc;gunzip 失败或解压后超过 MAX_GZIP_BYTES → null。 */
    fun decodeGz(bytes: ByteArray): Doc? {
        // Corrupt gzip throws inside gunzipBounded, and runCatching turns that into null, the same
        // as an oversized result.
        val raw = runCatching { gunzipBounded(bytes) }.getOrNull() ?: return null
        return decodeDocJson(String(raw, Charsets.UTF_8))
    }

    private fun gunzipBounded(bytes: ByteArray): ByteArray? {
        GZIPInputStream(ByteArrayInputStream(bytes)).use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                // The check runs before writing, so output may reach exactly MAX_GZIP_BYTES.
                // Holding 2,090,000 bytes, an 8,192-byte read gives 2,098,192 > 2,097,152 and
                // aborts.
                if (out.size().toLong() + n > MAX_GZIP_BYTES) return null
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }
    }

    /** base64 → gzip → Doc;base64 解码失败 → null。 */
    fun decodeBase64Gz(b64: String): Doc? {
        // The basic decoder throws on characters outside the standard alphabet, line breaks
        // included, and that failure becomes null.
        val bytes = runCatching { java.util.Base64.getDecoder().decode(b64) }.getOrNull() ?: return null
        return decodeGz(bytes)
    }

    /** 字节 → base64。 */
    fun base64(bytes: ByteArray): String = java.util.Base64.getEncoder().encodeToString(bytes)

    /**
     * matches needs the whole content to fit, so only an optional minus followed by digits passes.
     */
    private val KLONG = Regex("-?\\d+")
}
