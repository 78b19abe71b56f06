package cn.galnevia.app.ui.rides

import cn.galnevia.app.LaunchHost
import cn.galnevia.app.ui.map.AreaJobHost
import cn.galnevia.app.ui.rides.SocialJobHost.call
import cn.galnevia.app.ui.rides.SocialJobHost.id
import cn.galnevia.app.ui.rides.SocialJobHost.settleUntil
import cn.galnevia.app.ui.rides.SocialJobHost.shows
import cn.galnevia.app.ui.rides.SocialJobHost.tap
import cn.galnevia.app.ui.rides.SocialJobHost.type
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.Db

/** 约伴 from the app's start: a ride posted from the 发起约伴 form (A2, A1) and a rally joined by its code (B1). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class RidesJobTest {
    @After fun close() = LaunchHost.closeApps()

    @Test fun aRidePostedFromTheHeaderFormIsStoredAndListed() {
        val me = SocialJobHost.login("13900000101")
        SocialJobHost.launchOn("约伴")
        assertTrue(LaunchHost.texts().toString(), tap("发起约伴"))
        LaunchHost.settle(500)
        assertTrue(type("标题", "周六大明山"))
        assertTrue(tap("集合点", exact = true))
        LaunchHost.settle(500)
        assertTrue(LaunchHost.texts().toString(), type("地点名称", "临安城东加油站"))
        LaunchHost.settle(200)
        assertTrue(tap("只用这个名字"))
        LaunchHost.settle(300)
        assertTrue(tap("发起", exact = true))

        assertTrue(settleUntil { Db.rides.values.any { it.title == "周六大明山" } })
        val ride = synchronized(Db) { Db.rides.values.single { it.title == "周六大明山" } }
        assertEquals(me to "临安城东加油站", ride.initiatorId to ride.meetPoint)
        // The form closes on the list (loaded again; the list keeps its place, so the new card sits above).
        assertTrue(LaunchHost.texts().toString(), settleUntil { !shows("关联路线(可选)") && shows("发起约伴") })
    }

    @Test fun aRiderJoinsTheRallyByTheCodeTheOwnerGaveAndItsPageOpens() {
        val (owner, _) = SocialJobHost.other("13900000102")
        val ride = id(call("POST", "v1/rides", """{"title":"西湖夜骑","meetPoint":"断桥","meetLat":30.26,"meetLon":120.15}""", owner))
        val code = call("POST", "v1/rides/$ride/rally/open", null, owner)["code"]!!.jsonPrimitive.content
        call("POST", "v1/rides/$ride/rally/join", """{"code":"$code"}""", SocialJobHost.other("13900000106").first)
        val me = SocialJobHost.login("13900000103")
        SocialJobHost.launchOn("约伴")

        assertTrue(tap("输集结码"))
        LaunchHost.settle(500)
        assertTrue(type("集结码", code.lowercase()))
        LaunchHost.settle(200)
        assertTrue(tap("查找这支队伍"))
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows("是这一场吗") && shows("西湖夜骑") })
        assertTrue(tap("加入这支队"))

        assertTrue(settleUntil { Db.rides[ride]?.rally?.members?.containsKey(me) == true })
        // The sheet gives way to the ride page of the team just joined.
        assertTrue(LaunchHost.texts().toString(), settleUntil { !shows("加入这支队") && shows("西湖夜骑") })
        // A team of three in portrait: the collapsed panel leaves room for the help and intercom keys (B8, B16).
        assertTrue(AreaJobHost.dump(), AreaJobHost.waitFor("队友0106"))
        assertTrue(AreaJobHost.dump(), AreaJobHost.shows("求助") && AreaJobHost.shows("对讲"))
    }

    @Test fun aFullTeamTurnsTheJoinerAwayAndTheSheetSaysSo() {
        val (owner, _) = SocialJobHost.other("13900000104")
        val ride = id(call("POST", "v1/rides", """{"title":"独行千岛湖","meetPoint":"淳安","capacity":1}""", owner))
        val code = call("POST", "v1/rides/$ride/rally/open", null, owner)["code"]!!.jsonPrimitive.content
        val me = SocialJobHost.login("13900000105")
        SocialJobHost.launchOn("约伴")

        assertTrue(tap("输集结码"))
        LaunchHost.settle(500)
        assertTrue(type("集结码", code))
        assertTrue(tap("查找这支队伍"))
        assertTrue(settleUntil { shows("是这一场吗") })
        assertTrue(tap("加入这支队"))
        // 409: a terminal refusal; the sheet offers only the way back.
        assertTrue(LaunchHost.texts().toString(), settleUntil { shows("这支队伍人已经满了") && shows("返回") })
        assertTrue(me !in synchronized(Db) { Db.rides.getValue(ride).rally!!.members.keys })
    }
}
