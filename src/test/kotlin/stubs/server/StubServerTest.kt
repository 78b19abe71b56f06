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
import org.junit.Assert.assertTrue
import org.junit.Test

/** What one call stores, the next returns: SMS login then v1/me, a ride created then listed. */
class StubServerTest {
    private val base = StubServer.startForApp()
    private val http = OkHttpClient()

    private fun call(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, JsonObject> {
        val rb = body?.toRequestBody("application/json".toMediaType())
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

    @Test fun smsLoginThenMeAndRideCreatedThenListed() {
        assertEquals(401, call("GET", "v1/me").first)
        val token = login("13800000001")
        val me = call("GET", "v1/me", token = token).second["user"]!!.jsonObject
        assertEquals("阿杰", me["nickname"]!!.jsonPrimitive.content)
        assertEquals("138****0001", me["phoneMasked"]!!.jsonPrimitive.content)

        val (_, ride) = call("POST", "v1/rides", """{"title":"周六大明山","meetPoint":"临安"}""", token)
        val listed = call("GET", "v1/rides?limit=50", token = token).second["items"]!!.jsonArray
        assertTrue(listed.any { it.jsonObject["id"] == ride["id"] && it.jsonObject["isMine"]!!.jsonPrimitive.content == "true" })
    }
}
