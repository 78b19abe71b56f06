package cn.galnevia.app.data

import retrofit2.Response

/** 向服务端发起 motoGate 请求。 */
internal suspend fun checkOnlineResponse(body: MotoGateReqBody): Response<MotoGate> =
    Api.service.motoGate(body)
