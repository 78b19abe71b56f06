/*
 * Holds one text segment queued for speech and its synthesis state; it counts as ready once it has
 * a file or a failure reason.
 */
package cn.galnevia.app.navi.voice

import cn.galnevia.app.diag.DiagReason
import java.io.File

/**
 * 一段待播片段。
 *
 * [failed]：该段失败的原因；非 null 时该段也算就绪。
 * [failedNetwork]：该段试过云端但因网络失败。
 * [refetched]：该段是否已重拉过。
 */
class TtsPart(val text: String, val key: String) {
    var file: File? = null
    /** 已有文件或已失败即视为就绪。 */
    val ready: Boolean
        get() = file != null || failed != null
    /**
     * When true, TtsTemps.drop deletes file and clears it.
     */
    var temp: Boolean = false
    var failed: DiagReason? = null
    /** 合成时刻。 */
    var issuedAt: Long = 0L
    var failedNetwork: Boolean = false
    /** 这段触发过兜底的原因。 */
    var why: CloudFallback.Reason? = null

    var refetched: Boolean = false
}
