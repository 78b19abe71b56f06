package cn.galnevia.app.ui.createroute

import cn.galnevia.app.LaunchHost
import cn.galnevia.app.MainActivity
import cn.galnevia.app.ui.map.AreaJobHost
import cn.galnevia.app.ui.map.AreaJobHost.fixAt
import cn.galnevia.app.ui.map.AreaJobHost.launchApp
import cn.galnevia.app.ui.map.AreaJobHost.login
import cn.galnevia.app.ui.map.AreaJobHost.tap
import cn.galnevia.app.ui.map.AreaJobHost.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J12, J20–J21b: the 造路 tab from the app's start, against the server stand-in (the plan jobs). */
@RunWith(RobolectricTestRunner::class)
class CreateRouteJobTest {
    @Before fun up() = AreaJobHost.up()
    @After fun down() = AreaJobHost.down()

    /** 造路 → 兜一圈 from my fix with a theme → 生成路线: the result page. */
    private fun planLoop(phone: String): MainActivity {
        login(phone)
        val activity = launchApp()
        fixAt(30.25, 120.14)
        tap("造路", settleMs = 2_000)
        tap("兜一圈")
        tap("湖景")
        tap("生成路线", settleMs = 3_000)
        assertTrue(AreaJobHost.dump(), waitFor("开始导航", 20_000))
        return activity
    }

    /** J20: an AI loop plan comes back as a result page with its length. */
    @Test fun aiLoopPlanShowsAResult() {
        planLoop("13900000031")
        assertTrue(AreaJobHost.dump(), LaunchHost.texts().any { it.endsWith(" km") || it.contains(" km · ") })
    }

    /** J21a: 保存 puts the plan in 我的路线. */
    @Test fun planIsSavedToMyRoutes() {
        planLoop("13900000032")
        tap("保存", settleMs = 1_500)
        if (AreaJobHost.shows("保存到我的路线")) tap("保存", settleMs = 1_500)
        assertEquals(SAVED_PRIVATE_TOAST, ShadowToast.getTextOfLatestToast())
        assertTrue(AreaJobHost.dump(), waitFor("已保存"))
    }


    /** J21b: 开始导航 on the result page takes the planned loop into navigation. */
    @Test fun planResultStartsNavigation() {
        val activity = planLoop("13900000033")
        tap("开始导航", settleMs = 2_000)
        if (AreaJobHost.shows("开始导航")) tap("开始导航", settleMs = 2_000)
        assertNotNull(AreaJobHost.dump(), AreaJobHost.navigationStarted(activity))
    }

    /** J12: 发现 for a city with no routes → 为「石家庄市」规划路线 → 造路 opens preset to that city. */
    @Test fun emptyRegionHandsItsPlanToCreate() {
        launchApp()
        tap("发现", settleMs = 2_000)
        tap("选择地区", settleMs = 1_500)
        tap("河北省", settleMs = 1_500)
        tap("石家庄市", settleMs = 1_500)
        tap("全部石家庄市", settleMs = 2_000)
        assertTrue(AreaJobHost.dump(), waitFor("为「石家庄市」规划路线"))
        tap("为「石家庄市」规划路线", settleMs = 2_000)
        assertTrue(AreaJobHost.dump(), waitFor("生成路线"))
        assertTrue(AreaJobHost.dump(), AreaJobHost.shows("石家庄市"))
    }
}
