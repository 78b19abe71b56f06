package cn.galnevia.app.data

// Outcome of a RECORD_AUDIO permission request.
//
//   GRANTED          — RECORD_AUDIO granted
//   DENIED_CAN_ASK   — denied with rationale; the request can be retried
//                      without a Settings round-trip
//   DENIED_PERMANENT — denied without rationale after an earlier denial or
//                      rationale, or answered too fast for a dialog to have
//                      been shown; the only path is Settings
//   NO_ANSWER        — denied with no sign of a real answer (no rationale,
//                      no earlier denial, no instant callback)
enum class MicAnswer {
    /**
     * MicPermission.answer checks these in order, so GRANTED overrides any rationale or earlier
     * denial.
     */
    GRANTED,
    DENIED_CAN_ASK,
    DENIED_PERMANENT,
    /**
     * This is the only outcome that leaves the persisted denied flag as it was.
     */
    NO_ANSWER,
}
