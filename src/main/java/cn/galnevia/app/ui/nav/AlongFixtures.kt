/*
 * Supplies hard-coded along-route sample data. phase maps a kind string to a loading, failed or
 * loaded phase, and unknown kinds give null. Most loaded cases are assembled from MEMBER and
 * CHARGE. Several kinds share a result: all three locked kinds, and the "destroute"/"destnoedge"
 * pair, return an AlongResp built only with locked = true. "alongmember" reuses MEMBER's weather
 * and stations with a different fuel summary and without passing MEMBER's gaps. BENEFITS and CARDS
 * are text lists for member benefit content.
 */
package cn.galnevia.app.ui.nav

import cn.galnevia.app.data.AlongAlert
import cn.galnevia.app.data.AlongFuel
import cn.galnevia.app.data.AlongGap
import cn.galnevia.app.data.AlongPhase
import cn.galnevia.app.data.AlongResp
import cn.galnevia.app.data.AlongStation
import cn.galnevia.app.data.AlongWeather
import cn.galnevia.app.data.AlongWeatherItem
import cn.galnevia.app.data.MemberBenefitCard

/** 沿途功能的示例数据(fixture)。 */
internal object AlongFixtures {
    /** 按 kind 返回对应的沿途状态,未知 kind 返回 null。 */
    fun phase(kind: String): AlongPhase? = when (kind) {
        "alongloading" -> AlongPhase.Loading
        "alongfailed" -> AlongPhase.Failed
        "alonggap" -> AlongPhase.Loaded(MEMBER)
        "alongmember", "destedge", "destchosen" -> AlongPhase.Loaded(
            AlongResp(
                false,
                MEMBER.weather,
                AlongFuel("沿途查到 46 个加油站,最长间隔约 86 公里", MEMBER.fuel?.stations ?: emptyList()),
            )
        )
        "alongpartial" -> AlongPhase.Loaded(AlongResp(false, null, MEMBER.fuel))
        "alongcharge" -> AlongPhase.Loaded(AlongResp(false, MEMBER.weather, null, CHARGE))
        "alongchargeempty" -> AlongPhase.Loaded(AlongResp(false, MEMBER.weather, null, null))
        "alongchargelocked" -> AlongPhase.Loaded(AlongResp(locked = true))
        "alonglocked", "destroute", "destnoedge" -> AlongPhase.Loaded(AlongResp(locked = true))
        else -> null
    }

    /**
     * Full member response: eleven weather points spaced 180 apart from 0 to 1800 (the 1260 entry
     * has its last two values null), one alert, 46 stations and one gap notice. "alonggap" returns
     * it unchanged, and "alongpartial" reuses its fuel part, gaps included.
     */
    val MEMBER = AlongResp(
        locked = false,
        weather = AlongWeather(
            summary = "约 550 公里后有小雨",
            items = listOf(
                AlongWeatherItem(0, "杭州市西湖区", "14:00", "多云", 18, "<3级"),
                AlongWeatherItem(180, "金华市婺城区", "17:00", "多云", 17, "<3级"),
                AlongWeatherItem(360, "衢州市柯城区", "20:00", "多云", 16, "<3级"),
                AlongWeatherItem(540, "上饶市信州区", "23:00", "小雨", 15, "<3级"),
                AlongWeatherItem(720, "鹰潭市月湖区", "明天白天", "多云", 14, "<3级"),
                AlongWeatherItem(900, "南昌市青山湖区", "明天白天", "多云", 13, "<3级"),
                AlongWeatherItem(1080, "宜春市袁州区", "明天白天", "多云", 12, "<3级"),
                AlongWeatherItem(1260, "长沙市岳麓区", "明天白天", "多云", null, null),
                AlongWeatherItem(1440, "娄底市娄星区", "明天白天", "多云", 10, "<3级"),
                AlongWeatherItem(1620, "怀化市鹤城区", "明天白天", "多云", 9, "<3级"),
                AlongWeatherItem(1800, "铜仁市碧江区", "明天白天", "多云", 8, "<3级"),
            ),
            alerts = listOf(AlongAlert("金华市婺城区", "大风蓝色预警")),
        ),
        fuel = AlongFuel(
            summary = "沿途查到 46 个加油站,最长间隔约 110 公里",
            stations = (0 until 46).map {
                // Indices 0, 3, …, 45 get the service-area name, and the others get a numbered
                // name. The value is 12 + 9·i, so it runs from 12 at index 0 to 417 at index 45.
                AlongStation(
                    if (it % 3 == 0) "中国石化加油站(某某服务区东区站)" else "中国石油(${it}号站)",
                    12 + it * 9,
                )
            },
            gaps = listOf(AlongGap("前方约 120 公里起,约 110 公里没有查到加油站,以现场为准")),
        ),
    )

    /**
     * Charging list used only by "alongcharge", passed as the fourth AlongResp argument with fuel
     * set to null.
     */
    val CHARGE = AlongFuel(
        summary = "沿途查到 12 个充电站,最长间隔约 17 公里",
        stations = (0 until 12).map {
            // Same pattern over 12 entries: indices 0, 3, 6 and 9 get the first name, and the
            // value is 8 + 17·i, running from 8 to 195.
            AlongStation(
                if (it % 3 == 0) "国家电网充电站(某某服务区直流站)" else "特来电充电站(${it}号站)",
                8 + it * 17,
            )
        },
    )

    /**
     * Each line is the title and description of one of the first two CARDS joined as
     * title(description), so edits there should be mirrored here.
     */
    val BENEFITS = listOf(
        "沿途天气(按到达时间看每段天气)",
        "沿途加油(查加油站,提醒长距离没有站)",
    )

    /** 会员权益卡片(id、标题、说明)。 */
    val CARDS = listOf(
        MemberBenefitCard("along_weather", "沿途天气", "按到达时间看每段天气"),
        MemberBenefitCard("along_fuel", "沿途加油", "查加油站,提醒长距离没有站"),
        MemberBenefitCard("rally_voice", "约伴对讲", "会员发起,全队可用"),
        MemberBenefitCard("offline_map", "离线底图", "进山没信号也能看地图"),
        MemberBenefitCard("plan_unlimited", "造路不限次", "免费用户每天 1 次"),
        MemberBenefitCard("member_badge", "会员身份标", "社区里亮出会员标"),
        MemberBenefitCard("nav_replicate", "合规导航与复刻", "会员每天各 20 次(免费导航 2 次、复刻 1 次)"),
        MemberBenefitCard("voice_pack", "专属导航音色", "4 个音色任选,开过会员永久可用"),
        MemberBenefitCard("club", "创建俱乐部", "组建自己的车友俱乐部"),
        MemberBenefitCard("gift_codes", "赠送兑换码", "附赠 3 张(3 天、7 天、30 天),可以转发给朋友"),
        MemberBenefitCard("brand_new_key", "未知权益", "未知 key 用通用图标"),
    )
}
