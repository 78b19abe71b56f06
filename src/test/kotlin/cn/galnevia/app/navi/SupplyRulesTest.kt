/*
 * Tests SupplyCapsuleState, which reads time from a test clock and takes stations as distances
 * along the route. Each position fix gives the distance done, the offset from the route and the
 * switch state. The capsule shows the distance to the nearest station still ahead. It folds when
 * the rider is too far off the route, when the switch is off, or for the rest of a trip once
 * hidden. Freezing holds the shown text until the state is unfrozen. Separately, viaHanded records
 * which stations were already passed to a callback.
 */
package cn.galnevia.app.navi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The along-route supply capsule (J24): what it shows as the rider moves, and when it folds. */
class SupplyRulesTest {
    /**
     * Test clock that the state reads through its lambda. Tests advance it between fixes that
     * should produce a new reading.
     */
    private var now = 0L
    /**
     * Stations are armed out of order (40, 12, 90 km). With charge = false the label reads 加油站.
     */
    private fun state() = SupplyCapsuleState { now }.also { it.beginTrip(); it.arm(listOf(40.0, 12.0, 90.0), charge = false) }

    @Test fun showsTheNextStationAheadAndFoldsOffRouteOrWhenSwitchedOff() {
        val s = state()
        val seen = ArrayList<SupplyCapsuleState.Shown?>()
        s.onChange = { seen += it }
        // At 10 km done, the nearest station ahead is the 12 km one: 12 − 10 = 2 km.
        s.onFix(doneKm = 10.0, offM = 50.0, switchOn = true)
        assertEquals("加油站 2 公里", s.shown?.text)
        // Past the first station the next one ahead is shown.
        now += 20_000
        // At 13 km the 12 km station is behind, so the next is 40: 40 − 13 = 27 km.
        s.onFix(doneKm = 13.0, offM = 50.0, switchOn = true)
        assertEquals("加油站 27 公里", s.shown?.text)
        // More than 2 km off the route: folded.
        s.onFix(doneKm = 13.0, offM = 2500.0, switchOn = true)
        assertNull(s.shown)
        // Back within 10 m of the route the capsule unfolds. The 0.5 km left to the 40 km station
        // is shown as 就在前面 rather than as a number.
        s.onFix(doneKm = 39.5, offM = 10.0, switchOn = true)
        assertEquals("加油站就在前面", s.shown?.text)
        s.switchChanged(false)
        assertNull(s.shown)
        // Switching off also notifies onChange with null, not only clears shown.
        assertNull(seen.last())
    }

    @Test fun frozenWhileThePanelIsOpenAndHiddenForTheRestOfTheTrip() {
        val s = state()
        s.onFix(10.0, 0.0, true)
        // While frozen, fixes do not change the text: at 30 km it still reads the 2 km from the
        // fix at 10 km.
        s.setFrozen(true)
        now += 60_000
        s.onFix(30.0, 0.0, true)
        assertEquals("加油站 2 公里", s.shown?.text)
        s.setFrozen(false)
        // Unfreezing applies the latest fix: 40 − 30 = 10 km.
        assertEquals("加油站 10 公里", s.shown?.text)
        s.hideThisTrip()
        s.onFix(31.0, 0.0, true)
        assertNull(s.shown)
        assertFalse(s.mayShow(switchOn = true, wanted = true))
        // A new trip plus a fresh arm lifts the per-trip hide, but mayShow still needs wanted.
        s.beginTrip()
        s.arm(listOf(50.0), charge = true)
        assertTrue(s.mayShow(switchOn = true, wanted = true))
        assertFalse(s.mayShow(switchOn = true, wanted = false))
    }

    @Test fun aStationIsHandedToTheSdkOncePerTripAndAgainAfterTheRiderDeletesIt() {
        val s = state()
        var calls = 0
        val p = RelayPt(30.0, 120.0)
        assertEquals(SupplyVia.Hand.Handed, s.viaHanded.hand(p) { calls++ })
        // A point 0.0001° of latitude away counts as the same station, so the block is not run.
        assertEquals(SupplyVia.Hand.Already, s.viaHanded.hand(RelayPt(30.0001, 120.0)) { calls++ })
        // unmark returns true for a handed point and lets it be handed again, so the counter ends
        // at 2.
        assertTrue(s.viaHanded.unmark(p))
        assertEquals(SupplyVia.Hand.Handed, s.viaHanded.hand(p) { calls++ })
        assertEquals(2, calls)
    }
}
