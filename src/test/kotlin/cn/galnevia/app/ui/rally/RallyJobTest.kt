package cn.galnevia.app.ui.rally

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.CreateRideBody
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyConsentText
import cn.galnevia.app.data.RallyJoinBody
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.map.AreaJobHost
import cn.galnevia.app.ui.rides.SocialJobHost
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Db

/**
 * The rally as the ride page drives it: the owner opens it and gets its code, consents through the
 * sheet's calls, the foreground service pings the fix it gets, departs, closes (B2, B3, B6, B12); a
 * teammate asks for help (B8); sharing is stopped from the privacy page (B14).
 */
@RunWith(RobolectricTestRunner::class)
class RallyJobTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The consent sheet's calls: load and check the text, then submit it; the sheet hands the outcome to [vm]. */
    private fun consent(vm: RallyViewModel, conflict: MutableState<SharingConflict?> = mutableStateOf(null)) {
        val consent = mutableStateOf<RallyConsentText?>(null)
        runBlocking { rallyConsentLoad(mutableStateOf<ApiFailure?>(null), mutableStateOf(false), consent) }
        assertNotNull(consent.value)
        rallyConsentSubmit(MainScope(), consent, mutableStateOf(false), mutableStateOf(null), vm.rideId, { vm.consentFinished(it, app) }, mutableStateOf(false), conflict)
    }

    /** A ride of the signed-in rider with its rally opened as the ride page opens it; its page's view model. */
    private fun openedRally(title: String): RallyViewModel {
        val ride = runBlocking { Api.service.createRide(CreateRideBody(title = title, meetPoint = "断桥", meetLat = 30.26, meetLon = 120.15)) }
        val vm = RallyViewModel(ride.id).also { it.appCtx = app }
        vm.start()
        LaunchHost.settle(300)
        done(vm.open())
        return vm
    }

    private fun sharing(ride: String, me: String) = synchronized(Db) { Db.rides.getValue(ride).rally!!.members.getValue(me).sharing }

    private fun done(job: Job) = assertTrue(SocialJobHost.settleUntil { job.isCompleted })

    @After fun close() = LaunchHost.closeApps()

    @Test fun theOwnerOpensSharesIsSeenDepartsAndCloses() {
        val me = SocialJobHost.login("13900000201")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val ride = runBlocking { Api.service.createRide(CreateRideBody(title = "夜骑", meetPoint = "断桥", meetLat = 30.26, meetLon = 120.15)) }
        // As the ride page's viewModel() builds and starts it.
        val vm = RallyViewModel(ride.id).also { it.appCtx = app }
        vm.start()
        LaunchHost.settle(300)

        done(vm.open())
        val code = synchronized(Db) { Db.rides.getValue(ride.id).rally!!.code }
        assertEquals(code, vm.snapshot?.rallyCode)
        // A freshly opened rally asks the owner to share.
        assertTrue(SocialJobHost.settleUntil { vm.wantConsent })

        consent(vm)
        assertTrue(SocialJobHost.settleUntil { !vm.wantConsent && Db.rides.getValue(ride.id).rally!!.members.getValue(me).sharing })

        // didStartSharing started the location service; its first fix at the meet point is pinged.
        val started = shadowOf(app).nextStartedService
        assertEquals(RallyForegroundService::class.java.name, started.component?.className)
        Robolectric.buildService(RallyForegroundService::class.java, started).create().startCommand(0, 1)
        assertTrue(RallyLive.reporting(ride.id))
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.26; longitude = 120.15; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        assertTrue(SocialJobHost.waitReal(25_000) { Db.rides.getValue(ride.id).rally!!.members.getValue(me).lat != null })

        done(vm.depart())
        assertNotNull(synchronized(Db) { Db.rides.getValue(ride.id).rally!!.departedAt })
        assertNotNull(vm.snapshot?.departedAt)

        done(vm.close())
        assertEquals(RallyUiState.Ended, vm.state)
        assertNotNull(synchronized(Db) { Db.rides.getValue(ride.id).rally!!.closedAt })
        assertFalse(RallyLive.reporting(ride.id))
        vm.stop()
    }

    @Test fun aTeammateAsksForHelpOnceSharingAndIsToldToShareBefore() {
        val (owner, _) = SocialJobHost.other("13900000202")
        val ride = SocialJobHost.id(SocialJobHost.call("POST", "v1/rides", """{"title":"龙井夜骑","meetPoint":"龙井村"}""", owner))
        val code = SocialJobHost.call("POST", "v1/rides/$ride/rally/open", null, owner)["code"]!!.jsonPrimitive.content
        val me = SocialJobHost.login("13900000203")
        runBlocking { Api.service.rallyJoin(ride, RallyJoinBody(code)) }
        val vm = RallyViewModel(ride).also { it.appCtx = app }
        vm.start()
        LaunchHost.settle(300)

        // 412 before sharing: nothing reaches the team, the page says to share first.
        done(vm.help())
        assertEquals("需要先开启位置共享,队友才能知道你在哪。", vm.ridingAlert)
        assertTrue(vm.ridingAlertIsError)
        assertFalse(synchronized(Db) { Db.rides.getValue(ride).rally!!.members.getValue(me).needsHelp })

        consent(vm)
        assertTrue(SocialJobHost.settleUntil { Db.rides.getValue(ride).rally!!.members.getValue(me).sharing })
        done(vm.help())
        assertTrue(synchronized(Db) { Db.rides.getValue(ride).rally!!.members.getValue(me).needsHelp })
        assertFalse(vm.ridingAlertIsError)
        vm.stop()
    }

    /** The poll ends the page when the rider is not in the team (404) and once the rally is closed (410). */
    @Test fun thePageEndsOutsideTheTeamAndOnceTheRallyIsClosed() {
        val (owner, _) = SocialJobHost.other("13900000204")
        val ride = SocialJobHost.id(SocialJobHost.call("POST", "v1/rides", """{"title":"九溪夜骑","meetPoint":"九溪"}""", owner))
        val code = SocialJobHost.call("POST", "v1/rides/$ride/rally/open", null, owner)["code"]!!.jsonPrimitive.content
        SocialJobHost.login("13900000205")
        val outside = RallyViewModel(ride).also { it.appCtx = app }
        outside.start()
        assertTrue(SocialJobHost.settleUntil { outside.state is RallyUiState.NotMember })
        outside.stop()

        runBlocking { Api.service.rallyJoin(ride, RallyJoinBody(code)) }
        SocialJobHost.call("POST", "v1/rides/$ride/rally/close", null, owner)
        val member = RallyViewModel(ride).also { it.appCtx = app }
        member.start()
        assertTrue(SocialJobHost.settleUntil { member.state == RallyUiState.Ended })
        member.stop()
    }

    /**
     * Arrival is confirmed only from the meet point: from afar (409) the page says to come closer.
     * Once the leader departs, the arrived member rides with the team and the page goes into navigation (B6).
     */
    @Test fun arrivalIsConfirmedOnlyAtTheMeetPointAndTheTeamDepartsFromIt() {
        val (owner, _) = SocialJobHost.other("13900000208")
        val ride = SocialJobHost.id(SocialJobHost.call("POST", "v1/rides", """{"title":"夜骑","meetPoint":"断桥","meetLat":30.26,"meetLon":120.15}""", owner))
        val code = SocialJobHost.call("POST", "v1/rides/$ride/rally/open", null, owner)["code"]!!.jsonPrimitive.content
        val me = SocialJobHost.login("13900000206")
        runBlocking { Api.service.rallyJoin(ride, RallyJoinBody(code)) }
        val vm = RallyViewModel(ride).also { it.appCtx = app }
        vm.start()
        LaunchHost.settle(300)
        consent(vm)
        assertTrue(SocialJobHost.settleUntil { sharing(vm.rideId, me) })
        fun pingAndConfirm(lat: Double) {
            SocialJobHost.call("POST", "v1/rides/${vm.rideId}/rally/ping", """{"lat":$lat,"lon":120.15}""", ProfileStore.sessionToken)
            done(vm.confirmArrival())
        }
        pingAndConfirm(30.30)
        assertEquals("这一刻的位置不在集合点范围内,靠近一点再试。", vm.toast)
        assertFalse(synchronized(Db) { Db.rides.getValue(vm.rideId).rally!!.members.getValue(me).arrivedAtMeet })
        pingAndConfirm(30.26)
        assertTrue(synchronized(Db) { Db.rides.getValue(vm.rideId).rally!!.members.getValue(me).arrivedAtMeet })

        SocialJobHost.call("POST", "v1/rides/$ride/rally/depart", null, owner)
        done(vm.reload())
        assertEquals("riding", vm.snapshot?.myRideState)
        assertEquals(RallyViewModel.RallyNavIntent.ROUTE, vm.navIntent)
        assertFalse(vm.actionPlan?.note.orEmpty().contains("你没有共享位置"))
        vm.stop()
    }

    /** One rally is shared at a time: consenting on a second one hands the refusal (409) to the conflict dialog. */
    @Test fun consentingOnASecondRallyWhileSharingOneIsAConflict() {
        val me = SocialJobHost.login("13900000207")
        val first = openedRally("周五夜骑")
        val second = openedRally("周六夜骑")
        consent(first)
        assertTrue(SocialJobHost.settleUntil { sharing(first.rideId, me) })
        val conflict = mutableStateOf<SharingConflict?>(null)
        consent(second, conflict)
        assertTrue(SocialJobHost.settleUntil { conflict.value != null })
        assertEquals("你正在向别的集结共享位置", conflict.value!!.message)
        assertFalse(sharing(second.rideId, me))
        first.stop(); second.stop()
    }

    /** 我的 → 设置 → 隐私与权限 → 位置共享: 停止共享位置 turns sharing off on the server and stops the location service (B14). */
    @Test fun stoppingSharingOnThePrivacyPageReachesTheServerAndStopsTheService() {
        val me = SocialJobHost.login("13900000209")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val vm = openedRally("夜骑")
        consent(vm)
        assertTrue(SocialJobHost.settleUntil { RallyLive.reporting(vm.rideId) })
        Robolectric.buildService(RallyForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(sharing(vm.rideId, me))
        vm.stop()

        SocialJobHost.launchOn()
        for (entry in listOf("我的", "设置", "隐私与权限", "位置共享", "停止共享位置")) {
            assertTrue(AreaJobHost.dump(), AreaJobHost.waitFor(entry))
            AreaJobHost.tap(entry)
        }
        assertTrue(SocialJobHost.settleUntil { !sharing(vm.rideId, me) })
        assertTrue(AreaJobHost.dump(), AreaJobHost.waitFor("你现在没有共享位置"))
        assertFalse(RallyLive.reporting(vm.rideId))
    }
}
