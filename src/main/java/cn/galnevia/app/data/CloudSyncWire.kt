/*
 * Converts recorded tracks, their GPS points, the vehicle garage and saved routes to and from
 * JSON, and hashes strings into short fingerprints. Each writer emits a version field "v" of 1 and
 * lowercase ids, and leaves out optional fields that are null. Each parser wraps its work in
 * runCatching, so malformed input yields null instead of an exception. Track points travel as a
 * gzip-compressed JSON array, the other documents as JsonObject or its string form. The str and
 * lng helpers are shared by the track and route parsers, and no state is kept between calls.
 */
package cn.galnevia.app.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlin.text.Charsets

object CloudSyncWire {

    fun trackMeta(t: RecordedTrack, startedAtMs: Long = t.createdAt, ride: RideLedgerEntry? = null): String =
        trackMetaObj(t, startedAtMs, ride).toString()

    /**
     * startedAtMs defaults to the track's createdAt, so both fields match unless the caller passes
     * another start time.
     */
    fun trackMetaObj(t: RecordedTrack, startedAtMs: Long = t.createdAt, ride: RideLedgerEntry? = null): JsonObject =
        buildJsonObject {
            put("v", 1)
            // parseTrackMeta lowercases the id too, so ids differing only in case end up identical
            // after a round trip.
            put("id", t.id.lowercase())
            put("title", t.title)
            put("createdAt", t.createdAt)
            put("startedAt", startedAtMs)
            put("distanceM", t.distanceM)
            put("durationS", t.durationS)
            put("maxSpeedKmh", t.maxSpeedKmh)
            put("avgSpeedKmh", t.avgSpeedKmh)
            put("ascentM", t.ascentM)
            t.shape?.let { put("shape", it) }
            t.pauseCount?.let { put("pauseCount", it) }
            t.elevSource?.let { put("elevSource", it) }
            put("published", t.published)
            t.startName?.let { put("startName", it) }
            t.endName?.let { put("endName", it) }
            t.tags?.let { tags -> put("tags", buildJsonArray { tags.forEach { add(JsonPrimitive(it)) } }) }
            t.publishedDistanceM?.let { put("publishedDistanceM", it) }
            t.aiSummary?.let { put("aiSummary", it) }
            t.publishedRouteId?.let { put("publishedRouteId", it) }
            t.publishedTitle?.let { put("publishedTitle", it) }
            // A deleted ride entry adds nothing, so the output matches a call with no ride.
            // parseTrackMeta does not read these ride fields or startedAt back, because it builds
            // only a RecordedTrack.
            ride?.takeIf { !it.isDeleted }?.let { r ->
                r.leanLeftDeg?.let { put("leanLeftDeg", it) }
                r.leanRightDeg?.let { put("leanRightDeg", it) }
                r.hardAccel?.let { put("hardAccel", it) }
                r.hardBrake?.let { put("hardBrake", it) }
                r.provinces?.let { pv -> put("provinces", buildJsonArray { pv.forEach { add(JsonPrimitive(it)) } }) }
                r.cities?.let { cv -> put("cities", buildJsonArray { cv.forEach { add(JsonPrimitive(it)) } }) }
                r.vehicleName?.let { put("vehicleName", it) }
            }
        }

    /**
     * A missing or empty id returns null through return@runCatching. Missing numeric fields become
     * 0. Fractional numbers are truncated by lng before toInt, so a distanceM of 1234.9 reads as
     * 1234. Tags keep only string primitives, so a numeric tag is dropped. A field of the wrong
     * shape, such as published holding an object, makes jsonPrimitive throw, and the whole result
     * is null.
     */
    fun parseTrackMeta(meta: JsonObject): RecordedTrack? = runCatching {
        RecordedTrack(
            id = meta.str("id")?.lowercase()?.takeIf { it.isNotEmpty() } ?: return@runCatching null,
            title = meta.str("title") ?: "",
            createdAt = meta.lng("createdAt") ?: 0,
            distanceM = (meta.lng("distanceM") ?: 0).toInt(),
            durationS = (meta.lng("durationS") ?: 0).toInt(),
            maxSpeedKmh = (meta.lng("maxSpeedKmh") ?: 0).toInt(),
            avgSpeedKmh = (meta.lng("avgSpeedKmh") ?: 0).toInt(),
            ascentM = (meta.lng("ascentM") ?: 0).toInt(),
            shape = meta.str("shape"),
            pauseCount = meta.lng("pauseCount")?.toInt(),
            elevSource = meta.str("elevSource"),
            published = meta["published"]?.jsonPrimitive?.booleanOrNull ?: false,
            startName = meta.str("startName"), endName = meta.str("endName"),
            tags = (meta["tags"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content },
            publishedDistanceM = meta.lng("publishedDistanceM")?.toInt(),
            aiSummary = meta.str("aiSummary"),
            publishedRouteId = meta.str("publishedRouteId"), publishedTitle = meta.str("publishedTitle"),
        )
    }.getOrNull()

    // String content of a primitive field; JSON null counts as absent.
    private fun JsonObject.str(k: String): String? =
        (this[k] as? JsonPrimitive)?.let { if (it is JsonNull) null else it.content }

    // Integer field, also accepting fractional numbers (truncated).
    private fun JsonObject.lng(k: String): Long? =
        (this[k] as? JsonPrimitive)?.run { longOrNull ?: doubleOrNull?.toLong() }

    /**
     * JSON cannot hold NaN or infinity. A non-finite alt is therefore left out and reads back as
     * NaN, and a non-finite speed is written as -1.0, the same default gunzipPoints uses. The gap
     * flag is written only when true.
     */
    fun gzipPoints(points: List<TrackPoint>): ByteArray {
        val arr = JsonArray(points.map { p ->
            buildJsonObject {
                put("lat", p.lat); put("lon", p.lon)
                if (!p.alt.isNaN() && !p.alt.isInfinite()) put("alt", p.alt)
                put("t", p.t)
                put("speed", if (p.speed.isInfinite() || p.speed.isNaN()) -1.0 else p.speed)
                if (p.gap) put("gap", true)
            }
        })
        val buf = ByteArrayOutputStream()
        // use closes the gzip stream, which writes the gzip trailer before buf is read. Reading
        // buf earlier would give truncated data. Kotlin's toByteArray encodes as UTF-8, matching
        // the decoder in gunzipPoints.
        GZIPOutputStream(buf).use { it.write(arr.toString().toByteArray()) }
        return buf.toByteArray()
    }

    /**
     * lat, lon and t are required, and their !! or double() throws when one is absent. A single
     * bad point therefore makes the whole list null. A fractional t is truncated to a Long. A
     * missing alt becomes NaN, a missing speed -1.0 and a missing gap false.
     */
    fun gunzipPoints(bytes: ByteArray): List<TrackPoint>? = runCatching {
        val text = GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes().toString(Charsets.UTF_8) }
        Json.parseToJsonElement(text).jsonArray.map { el ->
            val o = el.jsonObject
            TrackPoint(
                lat = o["lat"]!!.jsonPrimitive.double(),
                lon = o["lon"]!!.jsonPrimitive.double(),
                alt = o["alt"]?.jsonPrimitive?.doubleOrNull ?: Double.NaN,
                t = o["t"]!!.jsonPrimitive.longOrNull ?: (o["t"]!!.jsonPrimitive.double().toLong()),
                speed = o["speed"]?.jsonPrimitive?.doubleOrNull ?: -1.0,
                gap = o["gap"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
        }
    }.getOrNull()
    /**
     * Throws so that runCatching turns a non-numeric required field into a null result.
     */
    private fun JsonPrimitive.double(): Double = doubleOrNull ?: error("not a number")

    fun garageDoc(g: GarageDoc): JsonObject = buildJsonObject {
        put("v", 1)
        put("vehicles", JsonArray(g.vehicles.map { v ->
            buildJsonObject {
                put("id", v.id.lowercase())
                put("brand", v.brand); put("category", v.category); put("model", v.model)
                v.brandKey?.let { put("brandKey", it) }
                put("updatedAt", v.updatedAt)
            }
        }))
        // The keys of deleted are lowercased and sorted, so the output order does not depend on
        // the map's iteration order.
        putJsonObject("deleted") { g.deleted.entries.map { (k, v) -> k.lowercase() to v }.sortedBy { it.first }.forEach { (k, v) -> put(k, v) } }
        g.currentId?.let { put("currentId", it.lowercase()) }
        // currentAt is written even when currentId is null.
        put("currentAt", g.currentAt)
    }

    /**
     * A missing element or JSON null returns null before parsing starts. Vehicles without an id
     * are skipped one by one, but a vehicle entry that is not an object throws and voids the whole
     * document.
     */
    fun parseGarageDoc(o: JsonElement?): GarageDoc? {
        if (o == null || o is JsonNull) return null
        return runCatching {
            val obj = o.jsonObject
            val vehicles = (obj["vehicles"]?.jsonArray ?: emptyList()).mapNotNull { e ->
                val vo = e.jsonObject
                val id = vo["id"]?.jsonPrimitive?.content?.lowercase() ?: return@mapNotNull null
                Vehicle(id, brand = vo["brand"]?.jsonPrimitive?.content ?: "", category = vo["category"]?.jsonPrimitive?.content ?: "",
                    model = vo["model"]?.jsonPrimitive?.content ?: "",
                    brandKey = vo["brandKey"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content,
                    updatedAt = vo["updatedAt"]?.jsonPrimitive?.longOrNull ?: 0L)
            }
            // Tombstones whose value is not an integer are dropped instead of failing the
            // document.
            val deleted = (obj["deleted"]?.jsonObject ?: emptyMap<String, JsonElement>()).mapNotNull { (k, v) ->
                val at = v.jsonPrimitive.longOrNull ?: return@mapNotNull null
                k.lowercase() to at
            }.toMap()
            val currentId = obj["currentId"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content?.lowercase()
            GarageDoc(vehicles, deleted, currentId, obj["currentAt"]?.jsonPrimitive?.longOrNull ?: 0L)
        }.getOrNull()
    }

    /**
     * Takes the first 16 hex characters of the SHA-1 digest of the string's UTF-8 bytes, i.e. the
     * first 8 digest bytes, each formatted as two lowercase hex digits.
     */
    fun fingerprint(s: String): String = MessageDigest.getInstance("SHA-1").digest(
        s.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)

    /**
     * A null name is written as an empty string, and readPt maps an empty name back to null.
     */
    private fun pt(p: AiPlanPt): JsonObject = buildJsonObject {
        put("lat", p.lat); put("lon", p.lon); put("name", p.name ?: "")
    }

    fun routeDoc(r: SavedRoute): String {
        return routeDocObj(r).toString()
    }
    /**
     * When hasStart is true and points is not empty, the first point goes into "start" and is
     * dropped from "points". For points [A, B, C] this gives start A and points [B, C]. Otherwise
     * start is JSON null and every point is listed, so hasStart with no points counts as no start.
     */
    fun routeDocObj(r: SavedRoute): JsonObject = buildJsonObject {
        val hasStart = r.hasStart && r.points.isNotEmpty()
        put("v", 1)
        put("id", r.id.lowercase())
        put("title", r.title)
        put("createdAt", r.createdAt)
        put("start", if (hasStart) pt(r.points.first()) else JsonNull)

        put("points", buildJsonArray { r.points.drop(if (hasStart) 1 else 0).forEach { add(pt(it)) } })
        // Segment types other than national and express are written as "any", and parseRouteDoc
        // applies the same mapping when reading.
        put("types", buildJsonArray { r.segmentTypes.forEach { add(JsonPrimitive(if (it == "national" || it == "express") it else "any")) } })
        r.vibe?.let { put("vibe", it) }; r.polyline?.let { put("polyline", it) }; r.distanceKm?.let { put("distanceKm", it) }
        r.summary?.let { put("summary", it) }
        // forceRoad is sorted by key so that equal maps serialize in the same order.
        r.forceRoad?.let { m -> putJsonObject("forceRoad") { m.toSortedMap().forEach { (k, v) -> put(k, v) } } }
        r.gateway?.let { put("gateway", it) }; r.serverRouteId?.let { put("serverRouteId", it) }
        r.avoidCost?.let { put("avoidCost", it) }; r.avoidCongestion?.let { put("avoidCongestion", it) }
    }

    /**
     * Reverses routeDocObj. A missing or empty id returns null. forceRoad keeps only entries whose
     * value is a string. distanceKm is read through lng, so a fractional value is truncated.
     */
    fun parseRouteDoc(o: JsonObject): SavedRoute? = runCatching {
        // Unlike gunzipPoints, a point without numeric lat and lon is skipped on its own and does
        // not fail the document.
        fun readPt(e: JsonElement): AiPlanPt? {
            val p = e as? JsonObject ?: return null
            val lat = p["lat"]?.jsonPrimitive?.doubleOrNull ?: return null
            val lon = p["lon"]?.jsonPrimitive?.doubleOrNull ?: return null
            val known = p.str("name")?.takeIf { it.isNotEmpty() }
            return AiPlanPt(lat, lon, known)
        }
        val s = (o["start"] as? JsonObject)?.let { readPt(it) }; val mid = (o["points"] as? JsonArray ?: JsonArray(emptyList<JsonElement>())).mapNotNull { readPt(it) }
        // The start point is put back in front, so start A with points [B, C] yields [A, B, C].
        // hasStart is true only when start parsed to a valid point.
        val pts = if (s != null) listOf(s) + mid else mid
        val types = (o["types"] as? JsonArray ?: JsonArray(emptyList<JsonElement>())).mapNotNull { (it as? JsonPrimitive)?.content }
            .map { if (it == "national" || it == "express") it else "any" }
        SavedRoute(
            id = o.str("id")?.lowercase()?.takeIf { it.isNotEmpty() } ?: return@runCatching null,
            title = o.str("title") ?: "", createdAt = o.lng("createdAt") ?: 0L,
            points = pts, hasStart = s != null, segmentTypes = types,
            distanceKm = o.lng("distanceKm")?.toInt(),
            vibe = o.str("vibe"), summary = o.str("summary"), polyline = o.str("polyline"),
            serverRouteId = o.str("serverRouteId"),
            forceRoad = (o["forceRoad"] as? JsonObject)?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { k to it } }?.toMap(),
            gateway = o.str("gateway"),
            avoidCost = o["avoidCost"]?.jsonPrimitive?.booleanOrNull,
            avoidCongestion = o["avoidCongestion"]?.jsonPrimitive?.booleanOrNull,
        )
    }.getOrNull()
}
