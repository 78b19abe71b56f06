package cn.galnevia.app.data

/** Outcome of turning an utterance into recognized text: either the text or a failure notice. */
sealed interface VoiceOutcome {
    data class Text(val text: String) : VoiceOutcome
    /**
     * Failure carries the notice text together with its VoiceNoticeKind.
     */
    data class Failed(val message: String, val kind: VoiceNoticeKind) : VoiceOutcome
}
