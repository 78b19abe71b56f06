package cn.galnevia.app.ui.map

import cn.galnevia.app.data.VoiceNoticeKind

/**
 * 语音输入的各个阶段。
 */
sealed interface VoicePhase {
    /** 尚未取得录音授权。 */
    data object Consent : VoicePhase

    /** 待命，未在录音。 */
    data object Ready : VoicePhase

    /** 录音中；[elapsedMs] 为已录时长。 */
    data class Listening(val preparing: Boolean, val elapsedMs: Long, val cancelZone: Boolean) : VoicePhase

    /** 识别中。 */
    data object Recognizing : VoicePhase

    /** 录音过短。 */
    data object TooShort : VoicePhase

    /** 提示说明：种类与文字。 */
    data class Notice(val kind: VoiceNoticeKind, val text: String) : VoicePhase
}
