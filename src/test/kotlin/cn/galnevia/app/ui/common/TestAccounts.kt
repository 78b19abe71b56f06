/*
 * Signs in test accounts and starts the app for the UI tests. call POSTs JSON to the base URL from
 * the galnevia.api.url system property, with an optional bearer token, and parses the reply as a
 * JSON object. smsLogin chains the send and verify endpoints, using the code read back from Db.
 * openApp records policy agreement in the galnevia preferences before launching MainActivity.
 */
package cn.galnevia.app.ui.common

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import stubs.server.Db

/** Accounts on the server stand-in, signed in over plain HTTP (token to user id). */
object TestAccounts {
    /**
     * One client shared by every call.
     */
    private val http = OkHttpClient()

    /**
     * Every request is a POST. body!! and jsonObject throw if the reply has no body or is not a
     * JSON object, and use closes the response either way.
     */
    private fun call(path: String, body: String, token: String?) = http.newCall(
        Request.Builder().url(System.getProperty("galnevia.api.url") + path)
            .post(body.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build(),
    ).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }

    /** POSTs [body] as [token]'s user; the reply's "id". */
    fun post(path: String, body: String, token: String): String = call(path, body, token)["id"]!!.jsonPrimitive.content

    fun smsLogin(phone: String): Pair<String, String> {
        // Sending makes the server record a code in Db.smsCodes, which the verify step reads back.
        call("v1/auth/sms/send", """{"phone":"$phone"}""", null)
        val auth = call("v1/auth/sms/verify", """{"phone":"$phone","code":"${Db.smsCodes.getValue(phone).first}","nickname":"骑手$phone"}""", null)
        val token = auth["token"]!!.jsonPrimitive.content
        // The user id comes from the server's session table, keyed by the new token.
        return token to Db.sessions.getValue(token).userId
    }

    /** Starts the app as a rider who agreed to the current policy, past the brand splash. */
    fun openApp(): MainActivity {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        // Agreement is stored before the activity is built, so the launch finds it already given.
        MainActivity.recordAgreement(prefs, System.currentTimeMillis())
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Registers the activity so LaunchHost.closeApps closes it.
        LaunchHost.closeAfter(app)
        LaunchHost.settle(1_500)
        return app.get()
    }
}
