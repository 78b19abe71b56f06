package cn.galnevia.app.navi

/**
 * 系统记下的一次进程退出(`ApplicationExitInfo` 的摘要):退出原因码、时刻(墙钟毫秒)与系统附言。
 */
data class ExitMark(val reason: Int, val atMs: Long, val description: String?)
