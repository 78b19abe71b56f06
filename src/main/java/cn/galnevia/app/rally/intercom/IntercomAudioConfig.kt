package cn.galnevia.app.rally.intercom

/**
 * 对讲会话的音频 + 链路参数。
 *
 * 默认走 [RECOMMENDED]，即全部使用构造默认值。
 *
 * @param channelProfile 频道场景，默认 0。
 * @param audioScenario 音频场景，默认 5。
 * @param audioProfile 音频编码配置，默认 1。
 * @param ainsMode 降噪模式，默认 [AINS_AGGRESSIVE]。
 * @param defaultToSpeaker 默认是否走扬声器，默认 `true`。
 * @param extraParameters 以 `key=value` 形态传入的私有参数，默认为空。
 * @param logLevel 日志级别，默认 2。
 */
data class IntercomAudioConfig(
    val channelProfile: Int = 0,
    val audioScenario: Int = 5,
    val audioProfile: Int = 1,
    val ainsMode: Int = AINS_AGGRESSIVE,
    val defaultToSpeaker: Boolean = true,
    val extraParameters: List<String> = emptyList(),
    val logLevel: Int = 2,
) {
    companion object {
        /**
         * These are the ainsMode values. The constructor accepts any Int without checking.
         */
        const val AINS_BALANCED = 0
        const val AINS_AGGRESSIVE = 1
        const val AINS_LOW_LATENCY_AGGRESSIVE = 2

        /**
         * Data-class equality makes RECOMMENDED equal to any IntercomAudioConfig() built with all
         * defaults.
         */
        val RECOMMENDED = IntercomAudioConfig()
    }
}
