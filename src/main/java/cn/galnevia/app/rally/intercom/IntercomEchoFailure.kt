/*
 * Lists the ways an echo test can fail, and maps each one to a message for the user and a label
 * for debugging.
 */
package cn.galnevia.app.rally.intercom

sealed class IntercomEchoFailure {
    data class NoCredential(val text: String) : IntercomEchoFailure()
    data class Sdk(val code: Int) : IntercomEchoFailure()
    data object NoPlayback : IntercomEchoFailure()
    data object MicDenied : IntercomEchoFailure()

    /**
     * NoCredential shows its own text unchanged, while Sdk hands its code to IntercomCopy to
     * format.
     */
    val message: String
        get() = when (this) {
            is NoCredential -> text
            is Sdk -> IntercomCopy.echoSdkFailed(code)
            NoPlayback -> "没听到回放,请检查音量和静音键后再试一次"
            MicDenied -> "麦克风没有打开"
        }

    /**
     * Unlike the other three cases, MicDenied's label has no circled number.
     */
    val debugName: String
        get() = when (this) {
            is NoCredential -> "①没拿到试音凭证($text)"
            is Sdk -> "②声网报错 code=$code"
            NoPlayback -> "③没收到回放"
            MicDenied -> "麦克风被拒"
        }
}
