/*
 * Plain JVM tests of RidePageLogic. They cover the stage that a rally UI state maps to, the signup
 * button chosen from ownership, open, interest, full and over flags, the interest label, and the
 * menu items listed for each stage and role. Snapshots are built with only the fields each case
 * needs, and the meet times are set relative to now.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.ui.rally.RidePageLogic.MenuItem
import cn.galnevia.app.ui.rally.RidePageLogic.SignupPrimary
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ride page's stages, its signup button and its menu by stage and role (A3–A6, A10, B2, B12). */
class RidePageLogicTest {
    /**
     * Every stage case goes through a Ready state.
     */
    private fun ready(s: RallySnapshot) = RidePageLogic.stage(RallyUiState.Ready(s))

    @Test fun theStageFollowsTheRallyAndALongPastMeetTimeCountsAsRiding() {
        val soon = Instant.now().plusSeconds(3600).toString()
        // A rally that is not yet opened keeps the page in signup.
        assertEquals(RidePageStage.SIGNUP, ready(RallySnapshot(rallyState = "not_opened", meetTime = soon)))
        assertEquals(RidePageStage.ENDED, ready(RallySnapshot(rallyState = "ended")))
        // An open rally with its meet time ahead and no departure is gathering.
        assertEquals(RidePageStage.GATHERING, ready(RallySnapshot(meetTime = soon)))
        assertEquals(RidePageStage.RIDING, ready(RallySnapshot(meetTime = soon, departedAt = Instant.now().toString())))
        // Past the half-hour grace the team is taken to be on the road, departed or not.
        assertEquals(RidePageStage.RIDING, ready(RallySnapshot(meetTime = Instant.now().minusSeconds(3600).toString())))
        // Loading has no stage yet.
        assertEquals(null, RidePageLogic.stage(RallyUiState.Loading))
    }

    @Test fun theSignupButtonOpensForTheOwnerAndKeepsAMarkedRiderOnAFullRide() {
        // Being the owner with canOpen wins even on a full ride.
        assertEquals(SignupPrimary.OpenRally, RidePageLogic.signupPrimary(isMine = true, canOpen = true, interested = false, rallyFull = true, isOver = false))
        // The owner's interest flag does not give a button.
        assertEquals(SignupPrimary.None, RidePageLogic.signupPrimary(isMine = true, canOpen = false, interested = true, rallyFull = false, isOver = false))
        // A rider already marked as interested keeps the interest toggle, on, even when the ride
        // is full.
        assertEquals(SignupPrimary.Interest(on = true), RidePageLogic.signupPrimary(isMine = false, canOpen = false, interested = true, rallyFull = true, isOver = false))
        assertEquals(SignupPrimary.Full, RidePageLogic.signupPrimary(isMine = false, canOpen = false, interested = false, rallyFull = true, isOver = false))
        // Once the ride is over, no button is offered, whatever canOpen says.
        assertEquals(SignupPrimary.None, RidePageLogic.signupPrimary(isMine = false, canOpen = true, interested = false, rallyFull = false, isOver = true))
        assertEquals("想去 3 · 限 8 人", RidePageLogic.interestText(3, 8))
    }

    @Test fun theOwnerEndsOrCancelsWhileOthersLeaveOrReport() {
        val signupOwner = RidePageLogic.menu(RidePageLogic.MenuInput(RidePageStage.SIGNUP, isOwner = true, plan = null, missingMeetCoord = true))
        // A missing meet coordinate adds FillMeet to the owner's signup menu, next to DeleteRide
        // and LinkRoute.
        assertTrue(MenuItem.DeleteRide in signupOwner && MenuItem.FillMeet in signupOwner && MenuItem.LinkRoute in signupOwner)
        val signupRider = RidePageLogic.menu(RidePageLogic.MenuInput(RidePageStage.SIGNUP, isOwner = false, plan = null, canActOnInitiator = true))
        // A non-owner allowed to act on the initiator gets exactly these four, in this order.
        assertEquals(listOf(MenuItem.Share, MenuItem.Report, MenuItem.ReportUser, MenuItem.Block), signupRider)

        val owner = RidePageLogic.menu(RidePageLogic.MenuInput(RidePageStage.GATHERING, isOwner = true, plan = null, canTransfer = true))
        // canTransfer adds Transfer between ResetCode and CloseRally.
        assertEquals(listOf(MenuItem.Share, MenuItem.ResetCode, MenuItem.Transfer, MenuItem.CloseRally), owner)
        val rider = RidePageLogic.menu(RidePageLogic.MenuInput(RidePageStage.RIDING, isOwner = false, plan = null))
        assertEquals(listOf(MenuItem.Share, MenuItem.Leave), rider)
        // After the end, riders are no longer offered Leave.
        assertFalse(MenuItem.Leave in RidePageLogic.menu(RidePageLogic.MenuInput(RidePageStage.ENDED, isOwner = false, plan = null)))
    }
}
