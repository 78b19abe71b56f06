package cn.galnevia.app.ui.rally

import cn.galnevia.app.rally.intercom.IntercomAction

/** The intercom gate currently waiting for a decision, with the action that raised it. */
data class IntercomGateRequest(
    val kind: IntercomGateKind,
    val action: IntercomAction,
)
