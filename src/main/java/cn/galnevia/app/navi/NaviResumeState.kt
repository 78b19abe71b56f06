package cn.galnevia.app.navi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 续骑中标志，**不落盘**，仅进程内存，默认 false。
 *
 * 用 Compose State 保存，确保读取它的 composition 随之刷新。
 */
object NaviResumeState {
    /**
     * Lives only in memory, so it reads false after a process restart.
     */
    var resuming by mutableStateOf(false)
        internal set
}
