package cn.galnevia.app.data

/** 分段方案各段的走线,作为沿途(天气 / 补给)请求的输入。 */
fun getAlongRaws(plan: NavSegmentPlan): List<AlongRequest.Raw> = plan.legs.map { AlongRequest.Raw(it.polyline, it.distM, it.durS) }
