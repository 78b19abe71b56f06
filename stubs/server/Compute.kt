/*
 * Stand-in for the GalneVia backend's computed answers, which no served package can give (no road
 * network, no language model, no weather or speech service here). Each answers plainly, computed
 * from the request: AI route plans (and plan jobs) run straight through the points given (a loop asked
 * with none turns at two points, a triangle of its target length), track
 * analysis names and grades a track from its own figures, segment plans are the legs given (a road
 * switch where two legs differ),
 * moto-gate counts the free daily moto navigations, car-road knows no highways, along-route info
 * places a station every 2 km along the legs given, weather knows no observation, TTS answers
 * silence as long as its text, ASR hears no words, off-road entries are the track's ends, an
 * import check grades by pace, cruise knows no lights or limits. Routes from a plan and off-road
 * publishes are stored as routes.
 */
package stubs.server

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private const val MOTO_KMH = 45.0
private const val FREE_MOTO_TRIPS = 2
private const val PAID_MOTO_TRIPS = 10
private const val STATION_EVERY_M = 2000.0

/** A point of a request body: {lat, lon, name?}. */
class Pt(val lat: Double, val lon: Double, val name: String?)

fun JsonElement?.pt(): Pt? = this?.dbl("lat")?.let { lat -> this.dbl("lon")?.let { Pt(lat, it, this.str("name")) } }

/** Straight lines through [pts], a point every ~500 m. */
fun straight(pts: List<Pt>): List<Pair<Double, Double>> = buildList {
    pts.zipWithNext().forEach { (a, b) ->
        val n = ceil(haversine(a.lat, a.lon, b.lat, b.lon) / 500).toInt().coerceAtLeast(1)
        for (i in 0 until n) add((a.lat + (b.lat - a.lat) * i / n) to (a.lon + (b.lon - a.lon) * i / n))
    }
    pts.lastOrNull()?.let { add(it.lat to it.lon) }
}

private fun placeName(p: Pt): String = p.name?.takeIf { it.isNotBlank() } ?: Regions.cityAt(p.lat, p.lon).name

/** A plan through start, the vias, and end. */
private fun plan(r: Req): JsonObject {
    val end = r.el("end").pt() ?: throw ApiError(400, "bad_request", "缺少终点")
    val start = r.el("start").pt() ?: end
    val asked = r.arr("waypoints").mapNotNull { it.pt() }
    val loop = haversine(start.lat, start.lon, end.lat, end.lon) < 200
    val target = r.i("targetKm") ?: 0
    val vias = asked.ifEmpty { if (loop && target > 0) loopTurns(start, target) else emptyList() }
    val pts = listOf(start) + vias + end
    val line = straight(pts)
    val km = (pathLength(line) / 1000).roundToInt()
    val names = pts.map(::placeName)
    val option = j(
        "startName" to names.first(), "startLat" to start.lat, "startLon" to start.lon,
        "endName" to names.last(), "endLat" to end.lat, "endLon" to end.lon,
        "waypoints" to vias.mapIndexed { i, v -> j("name" to names[i + 1], "lat" to v.lat, "lon" to v.lon, "reason" to if (asked.isEmpty()) "兜一圈的转折点" else "你选的途经点") },
        "segments" to (0 until pts.size - 1).map { j("type" to "any", "reason" to "") },
        "summary" to names.distinct().joinToString(" → ") + ",约 $km 公里",
        "distanceKm" to km, "offTarget" to (target > 0 && abs(km - target) > target * 0.3),
        "outAndBack" to (loop && vias.isEmpty()), "polyline" to lonLat(line),
        "durationMin" to (km / MOTO_KMH * 60).roundToInt(),
    )
    return j("routes" to listOf(option), "route" to option, "summary" to option.str("summary"), "source" to "plain")
}

/** Two turning points north-east and east of [start], each a third of [targetKm] away: a triangle of that length. */
private fun loopTurns(start: Pt, targetKm: Int): List<Pt> = listOf(30.0, 90.0).map { deg ->
    val side = targetKm * 1000.0 / 3
    val b = Math.toRadians(deg)
    Pt(start.lat + side * cos(b) / 111_320, start.lon + side * sin(b) / (111_320 * cos(Math.toRadians(start.lat))), null)
}

object PlanJobs {
    class Job(val id: String, val userId: String, val result: JsonObject) { var status = "done" }
    val jobs = linkedMapOf<String, Job>()
    val byKey = hashMapOf<String, String>()

    fun json(j: Job) = j("jobId" to j.id, "status" to j.status, "nextPollSec" to 2, "pollDeadlineSec" to 90,
        "result" to j.result.takeIf { j.status == "done" })
}

/** Daily moto navigations per rider: trip keys committed today. */
private object Gate {
    val trips = hashMapOf<String, MutableSet<String>>() // user|day -> trip keys

    fun decide(r: Req): JsonObject {
        val u = r.user
        val day = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        val pts = (listOfNotNull(r.el("start").pt()) + r.arr("via").mapNotNull { it.pt() } + listOfNotNull(r.el("end").pt()))
        val key = MessageDigest.getInstance("SHA-1").digest(pts.joinToString(";") { "%.3f,%.3f".format(it.lat, it.lon) }.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(12)
        val used = trips.getOrPut("${u.id}|$day") { linkedSetOf() }
        val limit = if (u.isMember()) PAID_MOTO_TRIPS else FREE_MOTO_TRIPS
        val known = key in used
        val base = mapOf(
            "tripKey" to key, "limitToday" to limit, "paid" to u.isMember(), "serverDay" to day,
            "limitFree" to FREE_MOTO_TRIPS, "limitPaid" to PAID_MOTO_TRIPS, "enforced" to true,
        )
        if (!known && used.size >= limit) return el(base + mapOf(
            "vehicle" to "car", "motoNeeded" to true, "usedToday" to used.size, "remainingToday" to 0,
            "reason" to "quota_exhausted", "message" to "今天的 $limit 次摩托导航已用完", "upgrade" to !u.isMember(),
            "upgradeLabel" to if (u.isMember()) null else "开通会员",
        )) as JsonObject
        val commit = r.b("commit") == true
        val charged = commit && !known
        if (charged) used += key
        return el(base + mapOf(
            "vehicle" to "moto", "motoNeeded" to true, "charged" to charged, "held" to (r.b("hold") == true && !commit),
            "usedToday" to used.size, "remainingToday" to (limit - used.size).coerceAtLeast(0),
            "message" to if (charged) "今日第 ${used.size} 次摩托导航" else "",
        )) as JsonObject
    }
}

/** Mono 16 kHz 16-bit PCM silence as a WAV file. */
private fun silenceWav(ms: Int): ByteArray {
    val samples = 16 * ms
    val data = samples * 2
    val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
    b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
    b.put("data".toByteArray()).putInt(data)
    return b.array()
}

private object Tts {
    /** voice -> text -> times asked. */
    val asked = hashMapOf<String, MutableMap<String, Int>>()
    fun key(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
    fun clipMs(text: String) = (text.length * 220).coerceIn(300, 30_000)
}

private fun entries(pts: List<Pair<Double, Double>>): JsonObject {
    if (pts.size < 2) return j("state" to "none", "entries" to emptyList<Any>())
    val total = pathLength(pts).roundToInt()
    fun entry(seq: Int, kind: String, p: Pair<Double, Double>, along: Int) = j(
        "seq" to seq, "kind" to kind, "lat" to p.first, "lon" to p.second, "trkLat" to p.first, "trkLon" to p.second,
        "alongM" to along, "snapM" to 0, "place" to Regions.cityAt(p.first, p.second).name,
    )
    return j("state" to "ready", "entries" to listOf(entry(0, "start", pts.first(), 0), entry(1, "end", pts.last(), total)))
}

/** A [noun] every [STATION_EVERY_M] along [line], named by its km mark; no gaps between them. */
private fun supply(line: List<Pair<Double, Double>>, noun: String): JsonObject {
    val stations = ArrayList<JsonObject>()
    var done = 0.0
    var next = STATION_EVERY_M
    line.zipWithNext().forEach { (a, b) ->
        val m = haversine(a.first, a.second, b.first, b.second)
        while (m > 0 && next <= done + m) {
            val f = (next - done) / m
            val lat = a.first + (b.first - a.first) * f; val lon = a.second + (b.second - a.second) * f
            val km = (next / 1000).roundToInt()
            stations += j("name" to "$km 公里处$noun", "km" to km, "lat" to lat, "lon" to lon)
            next += STATION_EVERY_M
        }
        done += m
    }
    val summary = if (stations.isEmpty()) "沿途暂无${noun}信息" else "沿途 ${stations.size} 座$noun,每 ${(STATION_EVERY_M / 1000).roundToInt()} 公里一座"
    return j("summary" to summary, "stations" to stations)
}

private val cruiseConsentLines = listOf(
    "前方路况会在骑行时持续上传你的位置,用来判断前方的红绿灯和限速。",
    "位置只用于本次判断,不保存轨迹。可随时在设置里撤回。",
)
private val cruiseConsent = j(
    "version" to 1, "title" to "开启前方路况", "lines" to cruiseConsentLines, "accept" to "同意并开启", "cancel" to "暂不",
    "sha256" to MessageDigest.getInstance("SHA-256").digest(cruiseConsentLines.joinToString("\n").toByteArray()).joinToString("") { "%02x".format(it) },
)

fun Router.computeCalls() {
    post("v1/ai/plan") { r -> plan(r) }

    post("v1/ai/plan/jobs") { r ->
        val key = "${r.user.id}|${r.header("Idempotency-Key") ?: Db.token()}"
        val job = PlanJobs.byKey[key]?.let { PlanJobs.jobs[it] }
            ?: PlanJobs.Job("job" + Db.nextId(), r.user.id, plan(r)).also { PlanJobs.jobs[it.id] = it; PlanJobs.byKey[key] = it.id }
        Reply(202, PlanJobs.json(job))
    }
    get("v1/ai/plan/jobs/{id}") { r ->
        PlanJobs.json(PlanJobs.jobs[r.p("id")]?.takeIf { it.userId == r.user.id } ?: throw notFound("规划"))
    }
    delete("v1/ai/plan/jobs/{id}") { r ->
        val job = PlanJobs.jobs[r.p("id")]?.takeIf { it.userId == r.user.id } ?: throw notFound("规划")
        job.status = "canceled"
        PlanJobs.json(job)
    }

    post("v1/ai/analyze-track") { r ->
        val s = r.el("start").pt() ?: throw ApiError(400, "bad_request", "缺少起点")
        val e = r.el("end").pt() ?: throw ApiError(400, "bad_request", "缺少终点")
        val km = (r.i("distanceM") ?: 0) / 1000.0
        val ascent = r.i("ascentM") ?: 0
        val curvy = (r.d("curviness") ?: 0.0)
        val sName = placeName(s); val eName = placeName(e)
        val loop = haversine(s.lat, s.lon, e.lat, e.lon) < 500
        val score = km / 100 + ascent / 1000.0 + curvy
        j(
            "title" to if (loop || sName == eName) "${sName}环线" else "$sName—$eName",
            "startName" to sName, "endName" to eName,
            "tags" to listOfNotNull("环线".takeIf { loop }, "弯道多".takeIf { curvy >= 1.5 }, "爬升大".takeIf { ascent >= 1000 }, "长途".takeIf { km >= 200 }),
            "difficulty" to when { score < 1 -> "easy"; score < 2.5 -> "medium"; score < 4 -> "hard"; else -> "expert" },
            "summary" to "全程约 ${km.roundToInt()} 公里,爬升 $ascent 米,最高 ${r.i("maxSpeedKmh") ?: 0} km/h", "source" to "plain",
        )
    }

    post("v1/routes/from-plan") { r ->
        val u = r.user
        needPhone(u)
        val start = r.el("start").pt() ?: throw ApiError(400, "bad_request", "缺少起点")
        val end = r.el("end").pt() ?: throw ApiError(400, "bad_request", "缺少终点")
        val pts = listOf(start) + r.arr("via", "mustVia").mapNotNull { it.pt() } + end
        val line = parseLonLat(r.s("plan")).takeIf { it.size >= 2 } ?: straight(pts)
        val route = RouteStore.add(u, u.nickname, r.need("title").trim())
        route.points = line
        route.waypoints = pts.map { Waypoint(it.lat, it.lon, placeName(it)) }
        route.distanceM = pathLength(line).roundToInt()
        route.durationS = (route.distanceM / 1000.0 / MOTO_KMH * 3600).roundToInt()
        route.vehicleType = r.s("vehicleType")
        route.awaitingFirstRide = true
        route.surface = "paved"
        j("routeId" to route.id, "title" to route.title, "distanceM" to route.distanceM, "durationS" to route.durationS)
    }

    post("v1/nav/moto-gate") { r -> Gate.decide(r) }

    post("v1/nav/segment-plan") { r ->
        val start = r.el("start").pt() ?: throw ApiError(400, "bad_request", "缺少起点")
        val end = r.el("end").pt() ?: throw ApiError(400, "bad_request", "缺少终点")
        val vias = r.arr("via").mapNotNull { it.pt() }
        val pts = listOf(start) + vias + end
        val force = r.obj("forceRoad")
        val legs = pts.zipWithNext().mapIndexed { i, (a, b) ->
            val line = straight(listOf(a, b))
            val m = pathLength(line).roundToInt()
            val road = force.str(i.toString())?.takeIf { it == "express" || it == "national" } ?: "national"
            j(
                "seq" to i, "engine" to if (road == "express") "car" else "moto", "road" to road, "from" to placeName(a), "to" to placeName(b),
                "distM" to m, "durS" to (m / 1000.0 / MOTO_KMH * 3600).roundToInt(), "polyline" to lonLat(line),
                "canToggle" to true, "key" to i.toString(),
            )
        }
        // Where the road changes between two legs the ride switches at the via between them.
        val switches = (1 until legs.size).filter { legs[it].str("road") != legs[it - 1].str("road") }.map { i ->
            j("viaIndex" to i - 1, "lat" to vias[i - 1].lat, "lon" to vias[i - 1].lon, "atDistM" to legs.take(i).sumOf { it.int("distM") ?: 0 },
                "road" to legs[i].str("road"), "name" to placeName(vias[i - 1]))
        }
        val plan = j(
            "legs" to legs, "via" to vias.mapIndexed { i, v -> j("name" to placeName(v), "lat" to v.lat, "lon" to v.lon, "leg" to i + 1) },
            "switches" to switches,
            "totalDistM" to legs.sumOf { it.int("distM") ?: 0 }, "totalDurS" to legs.sumOf { it.int("durS") ?: 0 },
            "vehicle" to "moto", "forceRoad" to force, "corridor" to r.el("corridor"),
        )
        if (r.b("candidates") == true) el(plan + mapOf("candidates" to listOf(plan))) else plan
    }

    post("v1/nav/car-road") { r ->
        val pts = listOfNotNull(r.el("start").pt()) + r.arr("via").mapNotNull { it.pt() } + listOfNotNull(r.el("end").pt())
        // No road network here: which roads a car route takes is unknown.
        j("noHighway" to true, "provinces" to pts.map { Regions.province(Regions.cityAt(it.lat, it.lon)).name }.distinct(), "resolved" to false)
    }

    post("v1/nav/along") { r ->
        if (r.arr("legs").isEmpty()) throw ApiError(400, "bad_request", "缺少路段")
        if (!r.user.isMember()) return@post j("locked" to true)
        // No forecast data here; stations stand along the legs' own line.
        val line = r.arr("legs").flatMap { parseLonLat(it.str("polyline")) }
        j("locked" to false, "fuel" to supply(line, "加油站").takeIf { r.b("fuel") != false },
            "charge" to supply(line, "充电站").takeIf { r.b("charge") == true })
    }

    get("v1/weather/now", Auth.NONE) { r ->
        val lat = r.qd("lat") ?: throw ApiError(400, "bad_request", "缺少 lat"); val lon = r.qd("lon") ?: throw ApiError(400, "bad_request", "缺少 lon")
        val city = Regions.cityAt(lat, lon)
        // Local solar hour from the longitude decides day or night; no observation is known.
        val hour = (java.time.Instant.now().epochSecond / 3600.0 + lon / 15) % 24
        j("adcode" to city.id, "district" to city.name, "text" to "", "bucket" to "unknown", "isDay" to (hour in 6.0..18.0))
    }

    post("v1/tts") { r ->
        val voice = r.need("voice"); val text = r.need("text")
        Tts.asked.getOrPut(voice) { hashMapOf() }.merge(text, 1, Int::plus)
        Reply(200, silenceWav(Tts.clipMs(text)), "audio/wav")
    }
    get("v1/tts/hot") { r ->
        val voice = r.q("voice") ?: throw ApiError(400, "bad_request", "缺少 voice")
        val top = Tts.asked[voice].orEmpty().entries.sortedByDescending { it.value }.take(50)
        j("ver" to 1, "voice" to voice, "items" to top.map { (t, _) -> j("key" to Tts.key(t), "text" to t, "bytes" to silenceWav(Tts.clipMs(t)).size) })
    }
    get("v1/tts/clip/{voice}/{key}") { r ->
        val text = Tts.asked[r.p("voice")]?.keys?.firstOrNull { Tts.key(it) == r.p("key") } ?: throw notFound("语音")
        Reply(200, silenceWav(Tts.clipMs(text)), "audio/wav")
    }

    post("v1/asr") { r ->
        // 16 kHz 16-bit mono PCM: its length gives the duration; no words are recognised here.
        j("text" to "", "durationMs" to (r.bytes.size / 32))
    }

    get("v1/offroad/routes/{id}/entries") { r -> entries(RouteStore.get(r.p("id"), r.user).points) }
    post("v1/offroad/entries/compute") { r -> entries(parseLonLat(r.need("polyline"))) }

    post("v1/routes/import/check") { r ->
        val pts = parseLonLat(r.need("polyline"))
        if (pts.size < 2) throw ApiError(400, "bad_request", "轨迹太短")
        val m = pathLength(pts).roundToInt()
        // Without road data the pace decides: under 20 km/h on average reads as off-road.
        val kmh = r.i("durationS")?.takeIf { it > 0 }?.let { m / 1000.0 / (it / 3600.0) }
        val off = kmh != null && kmh < 20
        j("surface" to if (off) "offroad" else "paved", "unpavedPct" to if (off) 100 else 0, "unpavedM" to if (off) m else 0, "totalM" to m)
    }

    post("v1/offroad/publish") { r ->
        Idempotency.once(r, "offroad") {
            val u = r.user
            needPhone(u)
            if (r.b("declareOwnRide") != true) throw ApiError(400, "declare_required", "请确认这是你自己骑过的路线")
            val pts = parseLonLat(r.need("polyline"))
            if (pts.size < 2) throw ApiError(400, "bad_request", "轨迹太短")
            val route = RouteStore.add(u, u.nickname, r.need("title").trim())
            route.points = pts
            route.distanceM = pathLength(pts).roundToInt()
            route.durationS = r.i("durationS") ?: (route.distanceM / 1000.0 / 20 * 3600).roundToInt()
            route.difficulty = r.s("difficulty")?.takeIf { it in setOf("easy", "medium", "hard", "expert") } ?: "medium"
            route.photos = r.arr("photoAssetIds").mapNotNull { Uploads.images[it.toString().trim('"')] }
            route.surface = "offroad"; route.geometry = "outline"
            // Off-road routes are reviewed by people before they show on the square.
            route.auditStatus = "pending"
            j("routeId" to route.id, "auditStatus" to route.auditStatus, "surface" to route.surface)
        }
    }

    get("v1/cruise/status") { r ->
        val u = r.user
        val on = u.cruiseConsent != null && u.isMember()
        j(
            "show" to true, "eligible" to u.isMember(), "enabled" to on, "seat" to "ok", "available" to true,
            "row" to j("title" to "前方路况", "subtitle" to if (on) "已开启" else "会员可用"),
            "upsell" to if (u.isMember()) null else j("title" to "开通会员,骑行时看前方路况"),
            "consent" to cruiseConsent, "startExclusionM" to 300, "pollSec" to 2,
        )
    }
    post("v1/cruise/consent") { r ->
        if (!r.user.isMember()) throw forbidden("会员可用", "not_eligible")
        if (r.i("version") != 1 || r.s("textSha256") != cruiseConsent.str("sha256")) throw ApiError(400, "consent_outdated", "说明已更新,请重新确认")
        r.user.cruiseConsent = r.json
        OK
    }
    delete("v1/cruise/consent") { r -> r.user.cruiseConsent = null; OK }
    post("v1/cruise/tick") { r ->
        val u = r.user
        if (u.cruiseConsent == null || !u.isMember()) throw forbidden("前方路况未开启", "not_enabled")
        // No signal or speed-limit data here: nothing lies ahead to tell.
        j("state" to "cruising", "nextPollSec" to 2, "serverTimeMs" to System.currentTimeMillis())
    }
}
