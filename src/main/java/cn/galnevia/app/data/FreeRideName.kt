package cn.galnevia.app.data

/**
 * 自由骑行的展示名,统一放在这里,免得各处硬编码的串不一致。
 */
object FreeRideName {
    /** 全称:完整展示处统一用。 */
    const val FULL = "随便溜溜(巡航)"

    /** 短叫法:宽度受限处用,省去括号。 */
    const val SHORT = "随便溜溜"
}
