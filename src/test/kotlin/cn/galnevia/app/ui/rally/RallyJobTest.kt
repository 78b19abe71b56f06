package cn.galnevia.app.ui.rally

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import cn.galnevia.app.LaunchHost
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.CreateRideBody
import cn.galnevia.app.data.RallyConsentText
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.rides.SocialJobHost
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Db

/**
 * The owner's rally as the ride page drives it (B2, B3, B6, B12): open it and get its code, consent
 * through the sheet's calls, the foreground service pinging the fix it gets, depart, close.
 */
@RunWith(RobolectricTestRunner::class)
class RallyJobTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun done(job: Job) = assertTrue(SocialJobHost.settleUntil { job.isCompleted })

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

        // The consent sheet: load and check the text, then submit it.
        val consent = mutableStateOf<RallyConsentText?>(null)
        runBlocking { rallyConsentLoad(mutableStateOf<ApiFailure?>(null), mutableStateOf(false), consent) }
        assertNotNull(consent.value)
        val submitError = mutableStateOf<String?>(null)
        rallyConsentSubmit(MainScope(), consent, mutableStateOf(false), submitError, ride.id, { vm.consentFinished(it, app) }, mutableStateOf(false), mutableStateOf(null))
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
}
