package cn.galnevia.app.rally.intercom

/**
 * 对讲态下音频是否被外部占用的全局瞬时状态。
 */
object IntercomAudioHold {
    /**
     * 外部 / 系统应用占用音频路由时为 true；重新拿回后置回 false。
     */
    @Volatile
    var isHeld: Boolean = false
        internal set
}
