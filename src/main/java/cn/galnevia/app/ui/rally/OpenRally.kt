package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RallyCodeResult

/** 发起集合,返回服务端的集合码结果。 */
internal suspend fun RallyViewModel.openRally(): RallyCodeResult = Api.service.rallyOpen(rideId)
