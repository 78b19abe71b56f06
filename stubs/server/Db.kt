/*
 * Stand-in for the GalneVia backend's storage: everything the stand-in server keeps, in memory,
 * for as long as the process runs. Every call runs holding the lock on [Db].
 */
package stubs.server

import java.security.SecureRandom
import java.time.Instant
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class Session(
    val token: String,
    val userId: String,
    val platform: String,
    val label: String,
    val appVersion: String,
    val createdAt: String = now(),
) {
    val id: String = Db.code(10)
    var lastSeen: Long = System.currentTimeMillis()
    /** False while another device holds the single online seat. */
    var active = true
    /** Why the server ended the session (`logout_all`, `device_limit`…); null while live. */
    var revoked: String? = null
}

class Avatar(val assetId: String, val url: String, val source: String, var status: String = "active")

class User(val id: String, var nickname: String) {
    var phone: String? = null
    var wechatCode: String? = null
    val createdAt = now()
    val inviteCode = Db.code(6).uppercase()
    var banned = false
    /** One device online at a time (409 `session_not_active` on the others). */
    var singleOnline = false
    var maxDevices = 2
    var avatar: Avatar? = null
    var gender = "unspecified"
    /** Membership: stays free here; only a test may set it paid (by writing this field). */
    var memberUntil: String? = null
    var totalDistanceM = 0L
    var career: JsonElement? = null
    var notificationPrefs: JsonObject? = null
    var riderCard: JsonObject? = null
    val blocked = linkedMapOf<String, String>() // user id -> blocked at
    val favorites = linkedSetOf<String>()        // route ids
    var cruiseConsent: JsonObject? = null
    var referral: JsonObject? = null

    fun phoneMasked(): String? = phone?.let { if (it.length >= 7) it.take(3) + "****" + it.takeLast(4) else it }
    fun isMember(): Boolean = memberUntil?.let { runCatching { Instant.parse(it) > Instant.now() }.getOrNull() } == true
}

class CommentRec(val id: Long, val userId: String, val nick: String, val text: String) {
    val createdAt = now()
    val likes = linkedSetOf<String>()
}

class Report(val kind: String, val targetId: String, val userId: String, val reason: String, val detail: String) {
    val at = now()
}

object Db {
    private val rnd = SecureRandom()
    private var seq = 1000L

    val users = linkedMapOf<String, User>()
    val sessions = linkedMapOf<String, Session>()
    /** phone -> (code, expiry millis); the code the last sms/send made. */
    val smsCodes = hashMapOf<String, Pair<String, Long>>()
    val routes = linkedMapOf<String, Route>()
    val rides = linkedMapOf<String, Ride>()
    val clubs = linkedMapOf<String, Club>()
    val comments = linkedMapOf<Long, CommentRec>()
    val reports = mutableListOf<Report>()
    val crashes = mutableListOf<String>()
    val diagEvents = mutableListOf<JsonObject>()
    val feedback = mutableListOf<JsonObject>()
    val notifications = mutableListOf<Notice>()

    fun nextId(): Long = ++seq
    fun code(n: Int): String {
        val abc = "abcdefghjkmnpqrstuvwxyz23456789"
        return (1..n).map { abc[rnd.nextInt(abc.length)] }.joinToString("")
    }
    fun digits(n: Int): String = pick("0123456789", n)
    fun pick(abc: String, n: Int): String = (1..n).map { abc[rnd.nextInt(abc.length)] }.joinToString("")
    fun token(): String = (1..32).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")

    fun user(id: String?): User? = id?.let { users[it] }

    /** Values a test lays over v1/config's defaults (a newer minimum version, a store page…). */
    val configForTest = linkedMapOf<String, Any?>()
}

fun now(): String = Instant.now().toString()

/** Great-circle distance in metres. */
fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6371000.0
    val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 2 * r * asin(sqrt(a))
}

/** `lon,lat;lon,lat` -> (lat, lon) pairs, the polyline form the app reads. */
fun parseLonLat(s: String?): List<Pair<Double, Double>> = s.orEmpty().split(';').mapNotNull {
    val f = it.split(',')
    val lon = f.getOrNull(0)?.trim()?.toDoubleOrNull(); val lat = f.getOrNull(1)?.trim()?.toDoubleOrNull()
    if (f.size == 2 && lon != null && lat != null) lat to lon else null
}

fun lonLat(pts: List<Pair<Double, Double>>): String = pts.joinToString(";") { "${it.second},${it.first}" }

/** Length of a path in metres. */
fun pathLength(pts: List<Pair<Double, Double>>): Double =
    pts.zipWithNext().sumOf { (a, b) -> haversine(a.first, a.second, b.first, b.second) }

/** At most [n] points of [pts], evenly picked, ends kept. */
fun thin(pts: List<Pair<Double, Double>>, n: Int): List<Pair<Double, Double>> =
    if (pts.size <= n) pts else (0 until n).map { pts[(it.toLong() * (pts.size - 1) / (n - 1)).toInt()] }
