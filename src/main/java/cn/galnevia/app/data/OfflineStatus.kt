/*
 * Defines offline pack states with Chinese display labels, converts integer status codes to
 * states, and groups the failure states via isFailure.
 */
package cn.galnevia.app.data

/**
 * 单个离线地图包的状态。
 */
enum class OfflineStatus(val label: String) {
    UNDEFINED("未开始"),
    DOWNLOADING("下载中"),
    WAITING("排队中"),
    PAUSED("已暂停"),
    FINISHED("已下载"),
    INSTALLING("正在安装"),
    FAILED_CHECKSUM("校验失败,请重新下载"),
    FAILED_NETWORK("网络中断,可继续"),
    FAILED_IO("存储读写失败"),
    FAILED_WIFI("Wi-Fi 中断,可继续"),
    FAILED_FORMAT("包已损坏,请重新下载");

    /**
     * Only the five FAILED_ entries count, so PAUSED and UNDEFINED report false.
     */
    val isFailure: Boolean
        get() = this == FAILED_CHECKSUM ||
            this == FAILED_NETWORK ||
            this == FAILED_IO ||
            this == FAILED_WIFI ||
            this == FAILED_FORMAT

    companion object {
        // 整数状态码转为状态,未知值视为 UNDEFINED
        fun from(raw: Int): OfflineStatus = when (raw) {
            0 -> UNDEFINED
            1 -> DOWNLOADING
            2 -> WAITING
            3 -> PAUSED
            4 -> FINISHED
            5 -> FAILED_CHECKSUM
            6 -> FAILED_NETWORK
            7 -> FAILED_IO
            8 -> FAILED_WIFI
            9 -> FAILED_FORMAT
            // Codes do not follow declaration order: INSTALLING is declared sixth but has code 10,
            // so ordinal cannot stand in for from(); for example, from(5) gives FAILED_CHECKSUM.
            10 -> INSTALLING
            else -> UNDEFINED
        }
    }
}
