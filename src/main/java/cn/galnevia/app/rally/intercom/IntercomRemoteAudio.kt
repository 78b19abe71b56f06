package cn.galnevia.app.rally.intercom

/** 对方音频流状态。 */
enum class IntercomRemoteAudio {
    /** 对方停发。 */
    STOPPED,
    STARTING,
    /** 正常可听。 */
    DECODING,
    /** 接收冻结。 */
    FROZEN,
    /** 失败。 */
    FAILED,
    ;
}
