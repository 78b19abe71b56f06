package cn.galnevia.app.navi

/**
 * 进程内的调试开关,不持久化,冷启动即为缺省值。
 */
object NaviDebugFlags {
    /** 模拟导航。 */
    @Volatile var simulateNavi: Boolean = false

    /** 假队友。 */
    @Volatile var fakeTeammates: Boolean = false

    /** 假队友集合。 */
    @Volatile var fakeTeamGather: Boolean = false

    /** 接力失败次数。 */
    @Volatile var failRelays: Int = 0
}
