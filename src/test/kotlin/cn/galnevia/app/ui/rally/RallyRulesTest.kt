/*
 * Plain JVM tests, with no Android runner, of the rally page's decisions. RallyDeparture.decide
 * picks phase, primary action and extras from a snapshot and a meet distance. primaryLine builds
 * the headline. RallyCodeText reads and normalises codes. Every case starts from one snapshot with
 * two sharing members and a meet time an hour ahead.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallySnapshot
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the rally page's action bar, headline and code entry rest on (B1, B5–B8). */
class RallyRulesTest {
    private val me = RallyMember(userId = "me", nickname = "老张", role = "initiator", sharing = true)
    private val mate = RallyMember(userId = "a", nickname = "阿杰", sharing = true)
    private val meet = RallySnapshot(
        meetPoint = "临安加油站", meetLat = 30.23, meetLon = 119.72, routeId = "r1",
        meetTime = Instant.now().plusSeconds(3600).toString(), members = listOf(me, mate),
    )

    @Test fun aLateMemberChoosesToFollowWhileTheOwnerMayEndTheRally() {
        // Departed and still waiting on this member's choice.
        val pending = meet.copy(departedAt = Instant.now().toString(), needsDepartChoice = true)
        val member = RallyDeparture.decide(pending, MeetDistance.Unknown, isOwner = false, sdkArrivedAtEnd = false)
        assertEquals(RallyPhase.PENDING, member.phase)
        assertEquals(RallyActionKind.FOLLOW, member.primary?.kind)
        assertEquals(listOf(RallyActionKind.LEAVE), member.extras.map { it.kind })
        val owner = RallyDeparture.decide(pending, MeetDistance.Unknown, isOwner = true, sdkArrivedAtEnd = false)
        // The owner's extras hold only CLOSE, with no LEAVE.
        assertEquals(listOf(RallyActionKind.CLOSE), owner.extras.map { it.kind })
    }

    @Test fun farFromTheMeetPointTheBarNavigatesThereAndAtItTheOwnerDeparts() {
        // About 30 km north and 17 km east of the meet point, roughly 34 km away, so the bar
        // navigates to it.
        val far = RallyDeparture.decide(meet, RallyDeparture.meetDistance(meet, 30.5, 119.9), isOwner = true, sdkArrivedAtEnd = false)
        assertEquals(RallyPhase.TO_MEET, far.phase)
        assertEquals(RallyActionKind.NAV_MEET, far.primary?.kind)
        // Only 0.0001° off, about 15 m, and canDepart is set, so the owner gets DEPART with route
        // navigation as an extra.
        val there = RallyDeparture.decide(meet.copy(canDepart = true), RallyDeparture.meetDistance(meet, 30.2301, 119.7201), isOwner = true, sdkArrivedAtEnd = false)
        assertEquals(RallyPhase.DEPART, there.phase)
        assertEquals(RallyActionKind.DEPART, there.primary?.kind)
        assertTrue(there.extras.any { it.kind == RallyActionKind.NAV_ROUTE })
    }

    @Test fun aTeammateAskingForHelpLeadsTheHeadline() {
        val snap = meet.copy(members = listOf(me, mate.copy(needsHelp = true)))
        val line = primaryLine(snap, "me", RallySharingPresence.Sharing)
        assertEquals("阿杰 求助", line.title)
        assertEquals("他按了求助键 · 靠边停车再看", line.detail)
    }

    @Test fun atTheMeetPointTheTallySaysAllThereOnlyWhenEveryoneArrived() {
        // Only one of the two members has arrived, so the tally reads 1/2 instead of saying
        // everyone is there.
        val snap = meet.copy(members = listOf(me.copy(arrivedAtMeet = true), mate), meetArrivedCount = 1)
        assertEquals("已到 1/2", primaryLine(snap, "me", RallySharingPresence.Sharing).detail)
    }

    @Test fun aSharedCodeIsFoundInItsMessageAndTypedCodesDropLookalikes() {
        assertEquals("ABCD23", RallyCodeText.recognize("「临安加油站」集结码:ABCD23\n在野径 App 的约伴页点「输集结码」就能加入"))
        // Lowercase letters are raised, and the hyphen and spaces are removed.
        assertEquals("AB23CD", RallyCodeText.recognize("ab-23 cd"))
        // The digits 0 and 1 are dropped, not mapped to letters.
        assertEquals("ABC", RallyCodeText.normalized("a0b1c"))
    }
}
