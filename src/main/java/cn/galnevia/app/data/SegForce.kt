package cn.galnevia.app.data

/**
 * 分段强制道路（协议 `force_road`）的纯逻辑：点段置为某道路，同名再点即取消；
 * 响应回显 `force_road` 时以它为准。无 Android/网络依赖。
 */
object SegForce {

    /**
     * 段 key → 道路名；段没有 key 时以段序号代替。
     */
    fun roads(plan: NavSegmentPlan?): Map<String, String> =
        (plan?.legs ?: emptyList()).associate { leg ->
            (leg.key ?: leg.seq.toString()) to leg.road
        }

    /**
     * 点段（纯函数）：与基础表 [base] 同名则取消该段强制，否则置为 [road]。
     */
    fun toggled(
        force: Map<String, String>,
        base: Map<String, String>,
        key: String,
        road: String,
    ): Map<String, String> = if (base[key] == road) force - key else force + (key to road)

    /**
     * 响应采纳：服务端回显了 force_road 就以它为准；未回显才退回 [sent]。
     */
    fun adopted(resp: NavSegmentPlan, sent: Map<String, String>): Map<String, String> =
        resp.forceRoad ?: sent
}
