/*
 * Holds one entry of the recent-diagnosis ring as a serializable record and renders it as one
 * display line. The upload state is kept as a plain Int that is matched against the companion
 * constants.
 */
package cn.galnevia.app.diag

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.serialization.Serializable

/** Ring row 环形缓存行 — 最近几次诊断结果（成功 / 失败、资料是否已上传）。 */
@Serializable
data class DiagRecentRow(
    val id: String,             // 诊断包 id
    val at: Long,
    val stage: String,
    val ok: Boolean,
    val reason: String,
    val count: Int,             // 折叠次数
    /** 资料上传状态 — 见 PENDING/UPLOADED/REJECTED/EXPIRED。必填，不给默认值。 */
    val state: Int,
    val durMs: Int? = null,
    /** 出包时正在开着的界面 */
    val screen: String = "",
    val rid: String = "",    // 这包最后一跳的 X-Request-Id
    /** 出包时的账号 */
    val account: String = "",
) {
    /**
     * Joins time, stage, outcome and upload status into one string; a count of 1 adds nothing,
     * while a count of 3 appends " ×3".
     */
    fun line(): String {
        val head = if (ok) "成功" else "失败 $reason"
        val folded = if (count > 1) " ×$count" else ""
        // EXPIRED and any unknown state value both fall through to the else label.
        val status = when (state) {
            PENDING -> "待上传"
            UPLOADED -> "已上传"
            REJECTED -> "被拒已删"
            else -> "过期 / 挤出"
        }
        // A new formatter is built on each call, and it uses the default time zone.
        return "${SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).format(Date(at))} $stage $head$folded · $status"
    }

    companion object {
        const val PENDING = 0
        const val UPLOADED = 1
        const val EXPIRED = 3
        const val REJECTED = 2
    }
}
