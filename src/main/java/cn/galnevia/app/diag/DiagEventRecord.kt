package cn.galnevia.app.diag

import kotlinx.serialization.Serializable

/**
 * 一条诊断事件记录。
 */
@Serializable
data class DiagEventRecord(
    val id: String,
    val at: Long,             // epoch ms
    val stage: String,        // 流转阶段
    val ok: Boolean,
    val reason: String,       // 极短归因
    val durMs: Int? = null,   // 耗时（毫秒），可空
    val screen: String = "",  // 业务场景/页面
    val count: Int = 1,       // 重复次数
    val rid: String = "",     // 请求 id，可为空
    val account: String = "", // 账号标签，空 = 无
    val sent: Boolean = false,// 是否已发送
)
