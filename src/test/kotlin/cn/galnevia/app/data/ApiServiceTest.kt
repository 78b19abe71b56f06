package cn.galnevia.app.data

import com.baidu.navcore.http.RequestParams
import com.baidu.navcore.http.client.AsyncHttpClient
import com.baidu.navcore.http.handler.ResponseHandler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import stubs.server.Db
import stubs.server.StubServer

/**
 * The app's client (Api.service) against the server stand-in: the session a login issues is the
 * one the server checks, what one call stores the next returns, and the 409 / 403 / 401 session
 * envelopes do to the app what data/Api.kt says.
 */
@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    @Before fun server() { StubServer.startForApp() }

    /** SMS sign-in of one more device of [phone]; its session token (the app's session untouched). */
    private suspend fun device(phone: String): String {
        Api.service.smsSend(SmsSendBody(phone))
        val code = synchronized(Db) { Db.smsCodes.getValue(phone).first }
        return Api.service.smsVerify(SmsVerifyBody(phone, code, "阿杰", platform = "android")).token
    }

    /** Signs [phone] in on this device and keeps the session as the login page does; the user id. */
    private suspend fun login(phone: String): String {
        Api.service.smsSend(SmsSendBody(phone))
        val code = synchronized(Db) { Db.smsCodes.getValue(phone).first }
        val r = Api.service.smsVerify(SmsVerifyBody(phone, code, "阿杰", platform = "android"))
        ProfileStore.setSession(r.token, r.user.nickname, r.user.id, "phone", phone, r.user.hasPhone, r.user.phoneMasked)
        return r.user.id
    }

    private suspend fun status(call: suspend () -> Unit): Int =
        try { call(); 200 } catch (e: HttpException) { e.code() }

    @Test fun theLoginsSessionIsWhatTheServerChecksAndAPublishedRouteIsFoundByItsNumber() = runBlocking {
        val id = login("13900000201")
        assertEquals(id, Api.service.me().user.id)

        val published = Api.service.publishRoute(PublishRouteBody(
            author = "阿杰", title = "千岛湖环湖", distanceM = 12_000, durationS = 1_800,
            startLat = 29.60, startLon = 119.04, waypoints = listOf(PublishWaypoint(29.62, 119.10, "梦姑塘")),
            polyline = "119.04,29.60;119.10,29.62;119.15,29.58",
        ))
        val no = Api.service.routeDetail(published.routeId).routeNo!!
        assertEquals(published.routeId, Api.service.routeIdByNo("$no").id)

        ProfileStore.logout()
        assertEquals(401, status { Api.service.me() })
    }

    @Test fun sessionEnvelopesClaimTheSeatMarkTheBanAndEndTheSession() = runBlocking {
        // 409 session_not_active: while the other device holds the one online seat the claim is
        // refused; once it has gone, the claim is granted and the call replayed.
        val a = login("13900000202")
        synchronized(Db) { Db.users.getValue(a).singleOnline = true }
        val other = device("13900000202")
        assertEquals(409, status { Api.service.me() })
        assertTrue(ProfileStore.isLoggedIn())
        Api.service.logout("Bearer $other")
        assertEquals(a, Api.service.me().user.id)

        // 403 account_banned on a write marks the ban.
        val b = login("13900000203")
        SessionGate.clearBanned()
        synchronized(Db) { Db.users.getValue(b).banned = true }
        assertEquals(403, status { Api.service.updateProfile(RenameBody("阿杰2")) })
        assertTrue(SessionGate.banned)

        // 401 session_revoked: signing in on more devices than allowed ends this one, with its reason.
        login("13900000204")
        repeat(3) { device("13900000204") }
        assertEquals(401, status { Api.service.me() })
        assertFalse(ProfileStore.isLoggedIn())
        assertEquals("device_limit", SessionExpiry.endReason?.code)
        assertTrue(SessionExpiry.needsLogin)
    }

    /** The navigation SDK's asynchronous POST goes out with its form body, which the server keeps. */
    @Test fun anAsyncPostReachesTheServer() {
        val status = LinkedBlockingQueue<Int>()
        AsyncHttpClient().postAsync("${StubServer.baseUrl}v1/diag/crash", RequestParams().apply { put("k", "v") },
            object : ResponseHandler() {
                override fun onSuccess(statusCode: Int, body: ByteArray?) { status.put(statusCode) }
                override fun onFailure(statusCode: Int, body: ByteArray?, error: Throwable?) { status.put(statusCode) }
            })
        assertEquals(200, status.poll(10, TimeUnit.SECONDS))
        assertEquals("k=v", synchronized(Db) { Db.crashes.last() })
    }
}
