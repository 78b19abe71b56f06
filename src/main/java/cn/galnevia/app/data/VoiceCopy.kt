/*
 * Holds fixed Chinese strings for the half-screen voice input. These cover prompts for preparing,
 * listening and recognizing, blocked states for login, microphone permission and server errors,
 * error messages, accessibility labels, and titles for each waypoint role. Two functions insert a
 * number or a piece of text into a template.
 */
package cn.galnevia.app.data

/**
 * 语音输入半屏的中文文案常量。
 */
object VoiceCopy {

    // ── 预/录/识
    const val READY_SUB = "如:西湖、黄山风景区、G318"
    const val PREPARING = "准备中…"
    const val ZONE_HOLD = "按住 说话"
    /**
     * Has the same text as RECOGNIZING_MAIN but is a separate constant, so either can change on
     * its own.
     */
    const val ZONE_RECOGNIZING = "识别中…"
    const val CANCEL_PILL = "取消"
    const val LISTENING_MAIN = "松开 发送"
    const val LISTENING_CANCEL_MAIN = "松开 取消"
    const val RECOGNIZING_MAIN = "识别中…"
    const val RECOGNIZING_CANCEL = "取消"

    /**
     * countdown(5) gives 还剩 5 秒. n is inserted as given, with no range check.
     */
    fun countdown(n: Int) = "还剩 $n 秒"

    // ── 僵局
    const val LOGIN_MAIN = "登录后可用语音说地址"
    const val LOGIN_ACTION = "去登录"
    const val DENIED_MAIN = "麦克风权限已关闭"
    const val DENIED_SUB = "在系统设置里允许野径使用麦克风"
    const val DENIED_ACTION = "去设置"
    const val SERVER_ACTION = "打字搜索"

    // ── 错误提示
    const val TOO_SHORT_MAIN = "说话时间太短"
    const val TOO_SHORT_SUB = "按住说完再松开"
    const val OFFLINE = "没有网络连接。搜索和算路需要联网。"
    const val CANNOT_RECORD = "现在无法录音,请稍后再试"
    const val INTERRUPTED = "录音被打断,请再说一次"
    const val EMPTY = "没听清,请再说一次"
    const val TIMEOUT = "识别超时,请检查网络"
    const val GENERIC = "暂时没能识别,请再试一次"

    // ── 无障碍文案
    const val CLOSE_A11Y = "关闭语音输入"
    /**
     * a11yFilled("西湖") gives 已填入:西湖.
     */
    fun a11yFilled(t: String) = "已填入:$t"

    // ── 录音按钮无障碍文案
    const val A11Y_TOGGLE_START = "开始说话"
    const val A11Y_TOGGLE_SEND = "发送"
    const val A11Y_LISTENING = "正在听"
    const val A11Y_RECOGNIZING = "识别中"
    const val A11Y_CANCEL_RECORDING = "取消录音"

    // ── 麦克风无障碍文案
    const val MIC_A11Y_START = "语音说起点"
    const val MIC_A11Y_VIA = "语音说途经点"
    const val MIC_A11Y_END = "语音说目的地"
    const val MIC_A11Y_SEGMENT = "语音说分段点"
    // 不带航点上下文的语音输入入口。
    const val MIC_A11Y_HINT = "打开语音输入"

    // ── 语音输入标题
    const val TITLE_START = "说起点"
    const val TITLE_VIA = "说途经点"
    const val TITLE_END = "说目的地"
    const val TITLE_SEGMENT = "说分段点"
}
