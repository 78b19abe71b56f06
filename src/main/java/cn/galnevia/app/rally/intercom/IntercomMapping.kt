/*
 * Turns integer codes from engine callbacks into typed values or display names. Every function
 * ends in an else branch, so an unlisted code never throws. conn and remoteAudio fall back to
 * FAILED. reason keeps the raw number in Other(code), and routeName prints it.
 */
package cn.galnevia.app.rally.intercom

/**
 * 引擎回调的**数值枚举** → 类型化结果的**纯函数翻译**(无 Android 依赖, 单测直接喂 Int).
 */
internal object IntercomMapping {

    /** 连接状态码 → [IntercomConn]. */
    fun conn(state: Int): IntercomConn = when (state) {
        1 -> IntercomConn.DISCONNECTED
        2 -> IntercomConn.CONNECTING
        3 -> IntercomConn.CONNECTED
        4 -> IntercomConn.RECONNECTING
        else -> IntercomConn.FAILED
    }

    /** 连接原因码 → [IntercomConnReason]. */
    fun reason(code: Int): IntercomConnReason = when (code) {
        // These five codes all collapse to None, so callers cannot tell them apart.
        0, 1, 5, 12, 15 -> IntercomConnReason.None
        2 -> IntercomConnReason.Interrupted
        3 -> IntercomConnReason.Banned
        4 -> IntercomConnReason.JoinFailed
        8 -> IntercomConnReason.InvalidToken
        9 -> IntercomConnReason.TokenExpired
        10 -> IntercomConnReason.Rejected
        16 -> IntercomConnReason.Lost
        17 -> IntercomConnReason.EchoTest
        else -> IntercomConnReason.Other(code)
    }

    /** 远端音频状态码 → [IntercomRemoteAudio]. */
    fun remoteAudio(state: Int): IntercomRemoteAudio = when (state) {
        0 -> IntercomRemoteAudio.STOPPED
        1 -> IntercomRemoteAudio.STARTING
        2 -> IntercomRemoteAudio.DECODING
        3 -> IntercomRemoteAudio.FROZEN
        else -> IntercomRemoteAudio.FAILED
    }

    /**
     * 音频路由给**诊断用中文人读名**.
     * -1 给「默认」; 未列出的值给「其它(n)」.
     */
    fun routeName(route: Int): String = when (route) {
        -1 -> "默认"
        0 -> "有线耳机"
        1 -> "听筒"
        2 -> "耳机(无麦)"
        3 -> "扬声器"
        4 -> "外放"
        5 -> "蓝牙耳机(通话)"
        // Two codes share this name. Any code not listed here, e.g. routeName(9), yields "其它(9)".
        6, 8 -> "USB 耳机"
        7 -> "HDMI"
        10 -> "蓝牙耳机(媒体)"
        else -> "其它($route)"
    }
}
