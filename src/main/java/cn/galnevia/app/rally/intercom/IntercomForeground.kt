package cn.galnevia.app.rally.intercom

/**
 * 「对讲前台」门面: 包住前台服务的启动/停止与退出回调.
 */
interface IntercomForeground {
    /** 当前对讲前台是否在跑. */
    val isRunning: Boolean

    /**
     * 按 rideId 启动(或更新)对讲前台服务, 返回启动结果.
     */
    fun start(rideId: String): IntercomService.StartResult

    /** 停前台. */
    fun stop()

    /**
     * 设置前台退出时调用的回调.
     */
    fun setExitHandler(handler: (() -> Unit)?)
}
