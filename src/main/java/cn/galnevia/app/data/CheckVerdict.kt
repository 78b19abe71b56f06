package cn.galnevia.app.data

/**
 * 交给 [MotoGateStore.checkOnline] 做联网闸校验。
 */
suspend fun checkVerdict(
    start: AiPlanPt, end: AiPlanPt, via: List<AiPlanPt>,
    role: String, routeRef: String, tripVia: List<GatePt>, resume: Boolean,
): GateVerdict = MotoGateStore.checkOnline(start, end, via, role, routeRef, tripVia, resume)
