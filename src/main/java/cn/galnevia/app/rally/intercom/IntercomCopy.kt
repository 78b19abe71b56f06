package cn.galnevia.app.rally.intercom

/**
 * Every intercom string shown to the rider.
 */
object IntercomCopy {
    const val TITLE = "对讲"

    // disconnected
    const val START_SUB = "开启后直接说话,队友开着就能听见"
    const val START_BUTTON = "开启对讲"
    const val DISCLOSURE = "你的声音会实时传给本队开着对讲的队友,不录音、不保存。"
    const val DISCLOSURE_TITLE = "开启对讲"
    const val DISCLOSURE_CONFIRM = "开启"
    const val DISCLOSURE_DECLINE = "暂不开启"

    // connecting / reconnecting
    const val CONNECTING_SUB = "连接中…"
    const val RECONNECTING_SUB = "信号不稳,重连中…"

    // live
    const val LIVE_SUB_DEFAULT = "直接说话,队友能听见"
    const val LIVE_SUB_SELF_MUTED = "你已闭麦,队友听不到你"
    const val EXIT = "退出"

    // errors
    const val RETRY = "重试"
    const val TOO_MANY = "今天用对讲的人太多了,请稍后再试"
    const val SERVICE_OFF = "对讲暂时没开放"
    const val CONNECT_LOST = "对讲连不上,请检查网络后重试"
    const val DENIED_TITLE = "麦克风没有打开"
    const val DENIED_DISMISS = "知道了"

    // mic, echo test, peer panel, mute and report
    const val MIC_MUTE = "闭麦"
    const val MIC_UNMUTE = "开麦"
    /**
     * Same text as DENIED_TITLE but a separate constant, so each can change alone.
     */
    const val MIC_OFF = "麦克风没有打开"
    const val DENIED_SETTINGS = "去设置"
    const val ECHO_BUTTON = "试音"
    /**
     * Also used to build ECHO_RUNNING, so changing it changes that string too.
     */
    const val ECHO_RUNNING_PREFIX = "试音中 · "
    /**
     * Repeats ECHO_HINT's text after the shared prefix rather than referencing it, so edit both
     * together.
     */
    const val ECHO_RUNNING = "${ECHO_RUNNING_PREFIX}说一句话,几秒后会听到自己"
    const val ECHO_HINT = "说一句话,几秒后会听到自己"
    const val ECHO_STOP = "结束"
    const val ECHO_DISCLOSURE = "试音时你的声音会经声网传回你自己的手机,不会发给队友,不录音、不保存。"
    const val ECHO_DISCLOSURE_TITLE = "试音"
    const val ECHO_DISCLOSURE_CONFIRM = "继续"
    const val ECHO_DISCLOSURE_DECLINE = "暂不试音"
    const val ECHO_FETCHING = "正在准备试音…"
    const val ECHO_IN_CHANNEL = "退出对讲后可试音"
    const val ECHO_NO_PLAYBACK = "没听到回放,请检查音量和静音键后再试一次"
    const val ECHO_UNAVAILABLE = "试音暂时用不了,请稍后再试"
    /**
     * Same text as TITLE, kept separate for the panel header.
     */
    const val PANEL_TITLE = "对讲"
    const val PANEL_DONE = "完成"
    const val PANEL_EXIT = "退出对讲"
    const val MENU_MORE = "更多"
    const val MENU_MUTE = "静音他"
    const val MENU_UNMUTE = "取消静音"
    const val MENU_REPORT = "举报"
    const val ROW_ME = "我"
    const val ROW_SPEAKING = "正在说话"
    const val ROW_SELF_MUTED = "已闭麦"
    const val ROW_PEER_MUTED = "已静音"
    const val ROW_IN_CHANNEL = "在频道里"
    const val ROW_INITIATOR = "发起人"
    const val PANEL_EMPTY_PEERS = "队友开启对讲后会出现在这里"
    const val REPORT_DIALOG_TITLE = "举报该队友"
    const val REPORT_NEED_LOGIN = "登录后才能举报"
    const val REPORT_FAILED = "举报失败,请稍后再试"
    const val REPORT_SENT = "已收到举报,感谢反馈"
    const val ACCOUNT_BANNED = "账号已被暂停"
    const val A11Y_VIEW_PEERS = "查看谁在频道里"
    const val LOCKED_FALLBACK = "发起人是会员时,全队可用对讲"
    const val NAME_UNKNOWN_PEER = "队友"
    const val NAME_UNKNOWN_RIDER = "野径骑手"

    // end states
    const val RALLY_ENDED = "这次集结已结束"
    const val UNAVAILABLE_NOW = "对讲暂时用不了,请稍后再试"
    const val SERVER_KICKED = "对讲被服务器断开,请重试"
    const val REJOIN_BROKEN = "对讲断开了,请重试"

    // credential fetch failures
    const val UNAUTHORIZED = "登录状态已失效,请重新登录"
    const val NOT_IN_TEAM = "你已不在这支队里"
    const val CRED_INVALID = "对讲凭证失效,请重试"
    const val BAD_FORMAT = "数据格式不对,请更新野径"

    // join failures
    const val NETWORK_UNSTABLE = "网络不给力,请检查网络后重试"
    const val RENEW_EXHAUSTED = "网络不稳,对讲已断开,请重试"
    const val JOIN_TIMEOUT = "连不上对讲,请检查网络后重试"
    const val SERVICE_REFUSED = "手机系统没让对讲启动,点「重试」再开一次"
    const val CANCEL = "取消"

    /** The LIVE status line: "对讲中 · N 人". */
    fun liveTitle(count: Int) = "对讲中 · $count 人"

    /**
     * The DISCONNECTED status line. `everConnected` tells a drop after a
     * connect apart from a join that never connected.
     */
    fun disconnectedTitle(everConnected: Boolean) =
        if (everConnected) "对讲已断开" else "没连上对讲"

    /**
     * The live note: the muted hint, who is talking (up to two names), or
     * the default prompt.
     */
    fun liveNote(micMuted: Boolean, speakingNames: List<String>): String = when {
        // Checked first, so a muted rider sees the muted hint even while teammates are speaking.
        micMuted -> LIVE_SUB_SELF_MUTED
        speakingNames.size == 1 -> "${speakingNames[0]} 正在说话"
        // Names past the second are dropped: three speakers show only the first two, joined by 、.
        speakingNames.size >= 2 -> "${speakingNames[0]}、${speakingNames[1]} 正在说话"
        else -> LIVE_SUB_DEFAULT
    }

    /** The mic-denied body for the blocked action. */
    fun deniedBody(action: IntercomAction): String {
        // Every action other than ECHO gets the open-intercom verb.
        val verb = if (action == IntercomAction.ECHO) "试音" else "开启对讲"
        return "到系统设置里允许「野径」使用麦克风,再回来$verb。"
    }

    /** The echo-test failure toast with the SDK error code. */
    fun echoSdkFailed(code: Int) = "试音没成功(错误 $code),请稍后再试"

    /** The report dialog's target detail line. */
    fun reportDetail(name: String, account: String?) =
        "约伴对讲 · 被举报人 $name(${account ?: "?"})"

    /** The join-failure toast line. */
    fun joinFailed(rc: Int) = "进频道出错(错误 $rc),请重试"
}
