package cn.galnevia.app.data

import retrofit2.Response

/** 用给定的发送函数提交请求体。 */
suspend fun confirmAsResponse(send: suspend (MotoGateReqBody) -> Response<MotoGate>, body: MotoGateReqBody): Response<MotoGate> = send(body)
