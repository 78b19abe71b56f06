package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RallyJoinBody
import cn.galnevia.app.data.RallyJoinResult

/** 加入请求。 */
internal suspend fun rallyJoinRequest(rideId: String, code: String): RallyJoinResult =
    Api.service.rallyJoin(rideId, RallyJoinBody(code))
