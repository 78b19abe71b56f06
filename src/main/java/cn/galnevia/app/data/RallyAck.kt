package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** rally 请求的应答，各字段均可缺省。 */
@Serializable
data class RallyAck(
    val ok: Boolean? = null,
    val disabled: Boolean? = null,
    val notice: String? = null,
)
