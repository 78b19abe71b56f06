package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RallyAck

/** 发出求助,返回服务端的应答。 */
internal suspend fun RallyViewModel.sendHelp(): RallyAck = Api.service.rallyHelp(rideId)
