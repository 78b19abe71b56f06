package cn.galnevia.app.data

import cn.galnevia.app.diag.DiagRequestID
import okhttp3.Response

/**
 * 规划任务 POST 提交与 GET 轮询共用的应答形状,由 [PlanJobMachine] 消费。
 */
class PlanJobReply(
    val status: Int,
    /** 原始响应体文本,由 `PlanJobBody.parse` 解析;可为 null。 */
    val body: String?,
    /** `Retry-After` 秒数;缺省为 null。 */
    val retryAfter: Int? = null,
    /** 原始 HTTP 响应;可为 null。 */
    val raw: Response? = null,
    /** 诊断用 request id。 */
    val rid: DiagRequestID? = null,
    val authed: Boolean = false,
)
