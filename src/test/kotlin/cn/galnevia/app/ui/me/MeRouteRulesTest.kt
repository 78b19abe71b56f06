package cn.galnevia.app.ui.me

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The Me tab's saved route stack: restore stops at the first key it can't bring back, Home stays at the bottom. */
@RunWith(AndroidJUnit4::class)
class MeRouteRulesTest {
    @Test fun restoreCutsAtAnUnknownSavedRouteAndKeepsHomeFirst() {
        val restored = MeRoute.stackSaver.restore(listOf("profile", "saved:no-such-route", "settings"))!!
        assertEquals(listOf(MeRoute.Home, MeRoute.Profile), restored.toList())
        val again = MeRoute.stackSaver.restore(listOf("home", "track:t1", "route:"))!!
        assertEquals(listOf(MeRoute.Home, MeRoute.TrackDetail("t1")), again.toList())
    }
}
