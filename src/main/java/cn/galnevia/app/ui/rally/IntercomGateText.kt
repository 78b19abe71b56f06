/*
 * Picks the title, body and two button labels for the fullscreen intercom gate from the gate kind
 * and the action that raised it. Disclosure copy has two fixed variants, while denied copy gets
 * its body from IntercomCopy for each action.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.rally.intercom.IntercomAction
import cn.galnevia.app.rally.intercom.IntercomCopy

/**
 * The fullscreen disclosure/denied gate copy, selected by [IntercomAction] so each action speaks
 * its own noun — an echo test says "试音", never "对讲".
 */
data class IntercomGateText(
    val title: String,
    val body: String,
    val primary: String,
    val secondary: String,
) {
    companion object {
        fun of(kind: IntercomGateKind, action: IntercomAction): IntercomGateText = when (kind) {
            // Only ECHO gets the echo-test wording; every other action falls through to the
            // general intercom wording below.
            IntercomGateKind.DISCLOSURE -> if (action == IntercomAction.ECHO) {
                IntercomGateText(
                    title = "试音",
                    body = "试音时你的声音会经声网传回你自己的手机,不会发给队友,不录音、不保存。",
                    primary = "继续",
                    secondary = "暂不试音",
                )
            } else {
                IntercomGateText(
                    title = "开启对讲",
                    body = "你的声音会实时传给本队开着对讲的队友,不录音、不保存。",
                    primary = "开启",
                    secondary = "暂不开启",
                )
            }
            // The title and buttons are fixed here; only the body changes with the action.
            IntercomGateKind.DENIED -> IntercomGateText(
                title = "麦克风没有打开",
                body = IntercomCopy.deniedBody(action),
                primary = "去设置",
                secondary = "知道了",
            )
        }
    }
}
