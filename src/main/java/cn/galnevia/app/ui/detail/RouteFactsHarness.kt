/*
 * Builds a route-detail JSON fixture by hand and renders RouteDetailScreen from it, for debugging.
 * factsDetailJson puts together the facts block, the segments, the waypoints and the optional AI
 * notes into one string. The harness decodes that string with Api.json into a RouteDetail and
 * swaps in a local avatar. It then passes the result as seedDetail, so the screen starts with this
 * data.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.ui.clubs.avatarFixtureUrl

/** 调试用:用本地 r_facts 假数据渲染 RouteDetailScreen。single=true 为单段路线,brief=true 为简洁版 facts。 */
@Composable
internal fun RouteFactsDetailHarness(single: Boolean, brief: Boolean = false) {
    val ctx = LocalContext.current.applicationContext
    // Keyed on single and brief only: changing either flag rebuilds and re-decodes the fixture,
    // while recomposition with the same flags reuses it.
    val route = remember(single, brief) {
        // decodeFromString throws if the JSON doesn't fit RouteDetail, so an edit to the fixture
        // strings fails here during composition.
        val detail = Api.json.decodeFromString(RouteDetail.serializer(), factsDetailJson(single, brief))
        // 作者头像换成本地 fixture 头像。
        detail.copy(authorAvatarUrl = avatarFixtureUrl(ctx, "author", 1))
    }
    // The second argument is an empty lambda, so that callback does nothing in the harness.
    RouteDetailScreen(route.id, {}, seedDetail = route)
}

/** 拼出 r_facts 详情 JSON;single 决定分段数与途经点,brief 决定 facts 版本及是否带 AI 说明。 */
private fun factsDetailJson(single: Boolean, brief: Boolean = false): String {
    // Full mix sums to 52000+21000+9000+4400+300 = 86700 m, equal to the top-level distanceM. The
    // brief mix drops the 300 m ferry entry, leaving 86400 m, and it alone carries a note.
    val facts = if (brief) {
        "{\"label\":\"G205 国道为主\",\"mix\":[{\"k\":\"national\",\"m\":52000},{\"k\":\"provincial\",\"m\":21000},{\"k\":\"county\",\"m\":9000},{\"k\":\"urban\",\"m\":4400}],\n \"lines\":[{\"kind\":\"feature\",\"text\":\"沿新安江出歙县,后半程翻三阳镇外的盘山段,弯道集中\"},\n          {\"kind\":\"caution\",\"text\":\"经 2 条隧道,最长 1.2 km;盘山段急弯 17 个\"},\n          {\"kind\":\"suitable\",\"text\":\"适合 ADV、街车;有一定弯道经验的骑手\"}],\n \"chips\":[{\"text\":\"爬升 820 m · 最高 1130 m\",\"src\":\"海拔来自骑手记录\"}],\n \"note\":\"以上特色由 AI 根据路线数据撰写,仅供参考\"}"
    } else {
        "{\"label\":\"G205 国道为主\",\"mix\":[{\"k\":\"national\",\"m\":52000},{\"k\":\"provincial\",\"m\":21000},{\"k\":\"county\",\"m\":9000},{\"k\":\"urban\",\"m\":4400},{\"k\":\"ferry\",\"m\":300}],\n \"lines\":[{\"kind\":\"feature\",\"text\":\"以 G205 国道为主,弯道每公里 0.9 个,急弯 23 个\"},\n          {\"kind\":\"caution\",\"text\":\"经 2 条隧道,最长 1.2 km;收费路段 32 km\"},\n          {\"kind\":\"vehicle\",\"text\":\"发布者骑 ADV;发布者标注含非铺装路段\"}],\n \"chips\":[{\"text\":\"经歙县、三阳镇一带\"},{\"text\":\"爬升 820 m · 最高 1130 m\",\"src\":\"海拔来自骑手记录\"}]}"
    }
    // The single segment reuses the chosen facts block and spans the whole 86700 m.
    val segments = if (single) {
        listOf(
            "{\"seq\":1,\"roadClass\":\"national\",\"distanceM\":86700,\"durationS\":7500,\"polyline\":\"118.40,29.86;118.62,30.02;118.90,30.10\",\"facts\":$facts}"
        )
    } else {
        // Three segments: 35000+51300+400 = 86700 m and 2700+4800+60 = 7560 s, matching the
        // top-level totals. The second segment's mix includes a "mystery" kind, and the third has
        // only a label.
        listOf(
            "{\"seq\":1,\"roadClass\":\"national\",\"distanceM\":35000,\"durationS\":2700,\"polyline\":\"118.40,29.86;118.62,30.02\",\"facts\":{\"label\":\"G205 国道为主\",\"mix\":[{\"k\":\"national\",\"m\":31000},{\"k\":\"urban\",\"m\":4000}],\n \"lines\":[{\"kind\":\"feature\",\"text\":\"沿新安江一路国道,弯道每公里 0.6 个\"}],\n \"chips\":[{\"text\":\"经歙县一带\"}]}}",
            "{\"seq\":2,\"roadClass\":\"provincial\",\"distanceM\":51300,\"durationS\":4800,\"polyline\":\"118.62,30.02;118.90,30.10\",\"facts\":{\"label\":\"国道、省道为主\",\"mix\":[{\"k\":\"provincial\",\"m\":21000},{\"k\":\"national\",\"m\":21000},{\"k\":\"county\",\"m\":9000},{\"k\":\"mystery\",\"m\":400}],\n \"lines\":[{\"kind\":\"feature\",\"text\":\"S215 盘山段,急弯 17 个\"},{\"kind\":\"caution\",\"text\":\"经 2 条隧道,最长 1.2 km\"}],\n \"chips\":[{\"text\":\"爬升 820 m · 最高 1130 m\",\"src\":\"海拔来自骑手记录\"},{\"text\":\"经三阳镇一带\"}]}}",
            "{\"seq\":3,\"roadClass\":\"other\",\"distanceM\":400,\"durationS\":60,\"polyline\":\"118.90,30.10;118.91,30.10\",\"facts\":{\"label\":\"不走高速\"}}"
        )
    }
    // Polylines list lon,lat while waypoints use lat/lon. Each waypoint sits on a segment
    // endpoint: two ends for single, four boundaries otherwise.
    val waypoints = if (single) {
        "[{\"seq\":1,\"lat\":29.86,\"lon\":118.40,\"name\":\"歙县\"},{\"seq\":2,\"lat\":30.10,\"lon\":118.90,\"name\":\"绩溪县\"}]"
    } else {
        "[{\"seq\":1,\"lat\":29.86,\"lon\":118.40,\"name\":\"歙县\"},{\"seq\":2,\"lat\":30.02,\"lon\":118.62,\"name\":\"三阳镇\"},{\"seq\":3,\"lat\":30.10,\"lon\":118.90,\"name\":\"绩溪县\"},{\"seq\":4,\"lat\":30.10,\"lon\":118.91,\"name\":\"绩溪县城\"}]"
    }
    // AI 说明只在简洁版中出现。
    val notes = if (brief) {
        ",\"segmentsNote\":\"分段小标题由 AI 根据路线数据撰写,仅供参考\",\"aiNote\":\"简介、特色与分段说明由 AI 根据路线数据撰写,仅供参考;请以实地路况与交通法规为准。\""
    } else {
        ""
    }
    // notes begins with its own comma, so it joins straight after the facts value. When notes is
    // empty, the object closes directly and stays valid JSON.
    return "{\"id\":\"r_facts\",\"title\":\"皖南 · 徽杭古道外环\",\"travelMode\":\"moto\",\"distanceM\":86700,\"durationS\":7560,\"difficulty\":\"medium\",\"tags\":[\"跑山\",\"风景\"],\"regionName\":\"安徽省黄山市\",\"replicateCount\":7,\"checkinCount\":3,\"authorName\":\"老炮_皖南\",\"vehicleType\":\"ADV\",\"curves\":{\"count\":86,\"sharp\":23,\"perKm\":1.9},\"curvy\":true,\"surface\":\"mixed\",\"aiBrief\":\"沿新安江出歙县,翻三阳镇外的盘山段进绩溪;前半程平缓,后半程弯道集中。\",\"segments\":[" +
        segments.joinToString(",") + "],\"waypoints\":" + waypoints + ",\"facts\":" + facts + notes + "}"
}
