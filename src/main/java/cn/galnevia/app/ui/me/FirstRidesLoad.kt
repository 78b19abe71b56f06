package cn.galnevia.app.ui.me

import cn.galnevia.app.data.MyFirstRide

/**
 * drawsGroup is true only for Loaded; Off and Failed both hide the section.
 */
sealed interface FirstRidesLoad {
    /** 端点未上线(404):分区整段隐藏。 */
    data object Off : FirstRidesLoad
    /** 其余加载失败。 */
    data object Failed : FirstRidesLoad
    data class Loaded(val items: List<MyFirstRide>, val total: Int) : FirstRidesLoad {
        /** 取 total 与 items.size 中较大者,避免 total 为 0 而列表非空时角标为 0。 */
        val count get() = maxOf(total, items.size)
    }
}
