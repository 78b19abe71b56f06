package cn.galnevia.app.data

/**
 * 语音输入半屏内联提示的类型。
 */
enum class VoiceNoticeKind { LOGIN, DENIED, CANNOT_RECORD, INTERRUPTED, OFFLINE, TIMEOUT, SERVER, SERVER_RETRYABLE, GENERIC, EMPTY }
