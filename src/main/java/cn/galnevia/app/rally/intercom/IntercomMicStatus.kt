package cn.galnevia.app.rally.intercom

/**
 * 平台对讲 — 麦克风权限三态.
 */
enum class IntercomMicStatus {
    /** 未决: 尚可请求权限. */
    UNDETERMINED,

    /** 已授权. */
    GRANTED,

    /** 被拒: 只能引导去设置页. */
    DENIED,
}
