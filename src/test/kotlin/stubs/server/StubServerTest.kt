package stubs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import cn.galnevia.app.ui.rally.RallyCodeText

/**
 * The rally statuses and codes as the app's rally code reads them, and the club re-apply conflict.
 */
class StubServerTest {
    private val base = StubServer.startForApp()
    private val http = OkHttpClient()

    private fun call(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, JsonObject> {
        val rb = (body ?: "".takeIf { method != "GET" })?.toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(base + path).method(method, rb).apply {
            token?.let { header("Authorization", "Bearer $it") }
        }.build()
        http.newCall(req).execute().use { resp ->
            return resp.code to Json.parseToJsonElement(resp.body!!.string()).jsonObject
        }
    }

    private fun login(phone: String): String {
        call("POST", "v1/auth/sms/send", """{"phone":"$phone"}""")
        val code = Db.smsCodes.getValue(phone).first
        val (status, auth) = call("POST", "v1/auth/sms/verify", """{"phone":"$phone","code":"$code","nickname":"阿杰"}""")
        assertEquals(200, status)
        return auth["token"]!!.jsonPrimitive.content
    }

    /** A new ride of [token]'s user (meet point at 30.25,120.15) with its rally opened: (ride id, code). */
    private fun openRally(token: String): Pair<String, String> {
        val id = call("POST", "v1/rides", """{"title":"夜骑","meetPoint":"西湖","meetLat":30.25,"meetLon":120.15}""", token)
            .second["id"]!!.jsonPrimitive.content
        return id to call("POST", "v1/rides/$id/rally/open", token = token).second["code"]!!.jsonPrimitive.content
    }

    private fun share(id: String, token: String): Int {
        val c = call("GET", "v1/rally/consent-text").second
        val body = """{"on":true,"policyVersion":${c["version"]},"textSha256":${c["sha256"]},"ageConfirmed":true}"""
        return call("POST", "v1/rides/$id/rally/share", body, token).first
    }

    private fun ping(id: String, token: String, lat: Double = 30.25) =
        call("POST", "v1/rides/$id/rally/ping", """{"lat":$lat,"lon":120.15}""", token)

    @Test fun rallyCodesAreOnesTheAppRecognizes() {
        val token = login("13800000002")
        val (id, first) = openRally(token)
        val codes = listOf(first) + (1..20).map { call("POST", "v1/rides/$id/rally/code/reset", token = token).second["code"]!!.jsonPrimitive.content }
        codes.forEach { assertEquals(it, RallyCodeText.recognize(it)) }
        assertEquals(200, call("POST", "v1/rally/resolve", """{"code":"${codes.last()}"}""", login("13800000003")).first)
    }

    @Test fun notAMemberIs404() {
        val (id, _) = openRally(login("13800000004"))
        val outsider = login("13800000005")
        assertEquals(404, call("GET", "v1/rides/$id/rally", token = outsider).first)
        assertEquals(404, ping(id, outsider).first)
    }

    @Test fun closedRallyIs410() {
        val token = login("13800000006")
        val (id, _) = openRally(token)
        share(id, token)
        call("POST", "v1/rides/$id/rally/close", token = token)
        assertEquals(410, ping(id, token).first)
    }

    @Test fun pingAndHelpBeforeSharingAre412() {
        val token = login("13800000007")
        val (id, _) = openRally(token)
        assertEquals(412, ping(id, token).first)
        assertEquals(412, call("POST", "v1/rides/$id/rally/help", token = token).first)
    }

    @Test fun arrivalAtTheMeetPointIsConfirmedOnlyNearIt() {
        val token = login("13800000008")
        val (id, _) = openRally(token)
        share(id, token)
        ping(id, token, lat = 30.30)
        assertEquals(409, call("POST", "v1/rides/$id/rally/arrive", token = token).first)
        val near = ping(id, token).second
        assertEquals("true" to "false", near["atMeetPoint"]!!.jsonPrimitive.content to near["arrivedAtMeet"]!!.jsonPrimitive.content)
        assertEquals(200, call("POST", "v1/rides/$id/rally/arrive", token = token).first)
        assertEquals("true", call("GET", "v1/rides/$id/rally", token = token).second["arrivedAtMeet"]!!.jsonPrimitive.content)
    }

    @Test fun sharingASecondRallyIs409() {
        val token = login("13800000009")
        val (first, _) = openRally(token)
        val (second, _) = openRally(token)
        assertEquals(200, share(first, token))
        assertEquals(409, share(second, token))
    }

    @Test fun applyingAgainWithinTheCooldownIsTheConflictTheAppRefreshesOn() {
        val owner = login("13800000010"); val rider = login("13800000011")
        val id = call("POST", "v1/clubs", """{"name":"北京摩友会","cityRegionId":"110100"}""", owner).second["id"]!!.jsonPrimitive.content
        call("PATCH", "v1/clubs/$id", """{"joinMode":"approval"}""", owner)
        call("POST", "v1/clubs/$id/applications", "{}", rider)
        val aid = call("GET", "v1/clubs/$id/applications", token = owner).second["items"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
        call("POST", "v1/clubs/$id/applications/$aid/reject", token = owner)
        val (status, body) = call("POST", "v1/clubs/$id/applications", "{}", rider)
        assertEquals(409 to "club_reapply_wait", status to body["code"]!!.jsonPrimitive.content)
    }
}
