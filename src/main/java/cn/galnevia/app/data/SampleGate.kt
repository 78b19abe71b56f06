package cn.galnevia.app.data

/** 录制过滤结果 */
enum class SampleGate { OK, INVALID, ACCURACY, STALE, TOO_CLOSE, JUMP }
