package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 接受转让的结果，各字段均可缺省。
 */
@Serializable
data class RallyTransferAcceptResult(
    val ok: Boolean? = null,
    val role: String? = null,
    val initiatorNickname: String? = null,
    val disabled: Boolean? = null,
    val notice: String? = null
)
