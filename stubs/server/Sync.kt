/*
 * Stand-in for the GalneVia backend's cloud sync (v1/me/sync…): per account, the switches (ride
 * sync needs a consent revision), tracks (meta JSON + gzip points), saved routes, the garage
 * document with one photo per vehicle, and the ride ledger document, kept and served back.
 *
 * Wire (what the server answers):
 *  - GET v1/me/sync -> {"enabled","profileEnabled","consentRev","everSynced"}; PUT takes CloudSyncClasses.putBody.
 *  - GET v1/me/sync/tracks?since=C (routes alike) -> {"items":[{"id","version","updatedAt","deleted","meta"|"doc"}],"cursor"};
 *    items changed after cursor C (all live ones for an empty C); PUT/DELETE answer {"ok","version"}.
 *  - GET v1/me/sync/tracks/{id}/points -> the gzip bytes as put.
 *  - GET v1/me/sync/garage -> {"doc":<garage doc or null>,"version","photos":[{"vehicleId","version"}]}.
 *  - GET v1/me/sync/garage/photos/{vehicleId} -> the JPEG (header X-Version).
 *  - GET v1/me/sync/ledger -> the document as put (same content type), `[]` before the first put.
 * Ride classes answer 403 `sync_disabled` while ride sync is off, the garage and photos while
 * profile sync is off.
 */
package stubs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class SyncItem(val id: String, var version: Int, var seq: Long) {
    var updatedAt = now()
    var deleted = false
    var meta: JsonElement? = null
    var points: ByteArray? = null
}

class SyncAccount {
    var enabled = false
    var profileEnabled = false
    var consentRev: Int? = null
    var everSynced = false
    var seq = 0L
    val tracks = linkedMapOf<String, SyncItem>()
    val routes = linkedMapOf<String, SyncItem>()
    var garage: JsonElement? = null
    var garageVersion = 0
    val photos = linkedMapOf<String, Pair<Int, ByteArray>>()
    var ledger: Pair<String, ByteArray>? = null
}

object Sync {
    /** The consent revision ride sync needs. */
    const val CONSENT_REV = 1
    private val accounts = hashMapOf<String, SyncAccount>()

    fun of(u: User) = accounts.getOrPut(u.id) { SyncAccount() }
    fun dropUser(userId: String) { accounts.remove(userId) }

    fun rides(u: User): SyncAccount = of(u).also {
        if (!it.enabled) throw ApiError(403, "sync_disabled", "云同步未开启")
    }
    fun profile(u: User): SyncAccount = of(u).also {
        if (!it.profileEnabled) throw ApiError(403, "sync_disabled", "资料同步未开启")
    }

    fun wipeRides(a: SyncAccount) { a.tracks.clear(); a.routes.clear(); a.ledger = null; a.everSynced = false }
    fun wipeProfile(a: SyncAccount) { a.garage = null; a.photos.clear() }

    fun put(a: SyncAccount, map: MutableMap<String, SyncItem>, id: String): SyncItem {
        val it = map.getOrPut(id.lowercase()) { SyncItem(id.lowercase(), 0, 0) }
        it.version++; it.seq = ++a.seq; it.updatedAt = now(); it.deleted = false
        a.everSynced = true
        return it
    }

    fun list(a: SyncAccount, map: Map<String, SyncItem>, since: String?, key: String): JsonObject {
        val from = since?.toLongOrNull()
        val items = map.values.filter { if (from == null) !it.deleted else it.seq > from }.sortedBy { it.seq }
        return j(
            "items" to items.map { j("id" to it.id, "version" to it.version, "updatedAt" to it.updatedAt, "deleted" to it.deleted, key to it.meta) },
            "cursor" to a.seq.toString(),
        )
    }

    fun status(a: SyncAccount) = j(
        "enabled" to a.enabled, "profileEnabled" to a.profileEnabled, "consentRev" to a.consentRev, "everSynced" to a.everSynced,
    )
}

private fun parseJson(r: Req): JsonElement =
    runCatching { Json.parseToJsonElement(r.text) }.getOrNull() ?: throw ApiError(400, "bad_request", "格式不对")

fun Router.syncCalls() {
    get("v1/me/sync") { r -> Sync.status(Sync.of(r.user)) }

    put("v1/me/sync") { r ->
        val a = Sync.of(r.user)
        val deleteCloud = r.b("deleteCloud") == true
        r.b("enabled")?.let { on ->
            if (on) {
                val rev = r.i("consentRev")
                if (rev == null || rev < Sync.CONSENT_REV) throw ApiError(400, "consent_outdated", "同步说明已更新,请重新确认")
                a.consentRev = rev
            } else if (deleteCloud) Sync.wipeRides(a)
            a.enabled = on
        }
        r.b("profileEnabled")?.let { on ->
            if (!on && deleteCloud) Sync.wipeProfile(a)
            a.profileEnabled = on
        }
        Sync.status(a)
    }

    put("v1/me/sync/tracks/{id}") { r ->
        val a = Sync.rides(r.user)
        val parts = Uploads.parts(r.header("Content-Type"), r.bytes)
        val metaBytes = parts["meta"] ?: parts.values.firstOrNull() ?: throw ApiError(400, "bad_request", "缺少 meta")
        val meta = runCatching { Json.parseToJsonElement(metaBytes.toString(Charsets.UTF_8)) as JsonObject }.getOrNull()
            ?: throw ApiError(400, "bad_request", "meta 格式不对")
        val points = parts["points"] ?: parts.values.drop(1).firstOrNull() ?: throw ApiError(400, "bad_request", "缺少 points")
        val item = Sync.put(a, a.tracks, r.p("id"))
        item.meta = meta; item.points = points
        j("ok" to true, "version" to item.version)
    }

    get("v1/me/sync/tracks") { r -> Sync.rides(r.user).let { Sync.list(it, it.tracks, r.q("since"), "meta") } }

    get("v1/me/sync/tracks/{id}/points") { r ->
        val item = Sync.rides(r.user).tracks[r.p("id").lowercase()]?.takeIf { !it.deleted } ?: throw notFound("轨迹")
        Reply(200, item.points!!, "application/gzip")
    }

    delete("v1/me/sync/tracks/{id}") { r ->
        val a = Sync.rides(r.user)
        val item = Sync.put(a, a.tracks, r.p("id"))
        item.deleted = true; item.meta = null; item.points = null
        j("ok" to true, "version" to item.version)
    }

    put("v1/me/sync/routes/{id}") { r ->
        val a = Sync.rides(r.user)
        val doc = parseJson(r)
        val item = Sync.put(a, a.routes, r.p("id"))
        item.meta = doc
        j("ok" to true, "version" to item.version)
    }

    get("v1/me/sync/routes") { r -> Sync.rides(r.user).let { Sync.list(it, it.routes, r.q("since"), "doc") } }

    delete("v1/me/sync/routes/{id}") { r ->
        val a = Sync.rides(r.user)
        val item = Sync.put(a, a.routes, r.p("id"))
        item.deleted = true; item.meta = null
        j("ok" to true, "version" to item.version)
    }

    get("v1/me/sync/garage") { r ->
        val a = Sync.profile(r.user)
        j("doc" to a.garage, "version" to a.garageVersion,
            "photos" to a.photos.map { (vid, p) -> j("vehicleId" to vid, "version" to p.first) })
    }

    put("v1/me/sync/garage") { r ->
        val a = Sync.profile(r.user)
        val body = parseJson(r)
        // Either the document itself or {"doc": document}.
        a.garage = (body as? JsonObject)?.get("doc") ?: body
        a.garageVersion++
        j("ok" to true, "version" to a.garageVersion)
    }

    put("v1/me/sync/garage/photos/{vehicleId}") { r ->
        val a = Sync.profile(r.user)
        if (r.bytes.isEmpty()) throw ApiError(400, "bad_request", "缺少照片")
        val id = r.p("vehicleId").lowercase()
        val v = (a.photos[id]?.first ?: 0) + 1
        a.photos[id] = v to r.bytes
        j("ok" to true, "version" to v)
    }

    get("v1/me/sync/garage/photos/{vehicleId}") { r ->
        val (v, bytes) = Sync.profile(r.user).photos[r.p("vehicleId").lowercase()] ?: throw notFound("照片")
        Reply(200, bytes, "image/jpeg", mapOf("X-Version" to v.toString()))
    }

    delete("v1/me/sync/garage/photos/{vehicleId}") { r ->
        Sync.profile(r.user).photos.remove(r.p("vehicleId").lowercase())
        OK
    }

    get("v1/me/sync/ledger") { r ->
        val (type, bytes) = Sync.rides(r.user).ledger ?: return@get JsonArray(emptyList())
        Reply(200, bytes, type)
    }

    put("v1/me/sync/ledger") { r ->
        val a = Sync.rides(r.user)
        if (r.bytes.size > 2_097_152 + 65_536) throw ApiError(413, "too_large", "账本太大")
        a.ledger = (r.header("Content-Type") ?: "application/json") to r.bytes
        a.everSynced = true
        OK
    }
}
