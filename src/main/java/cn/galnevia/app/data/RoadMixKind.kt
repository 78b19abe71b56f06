/*
 * Maps the road-type keys of a route's level breakdown onto eight kinds, and looks keys up with an
 * Other fallback for unrecognised ones.
 */
package cn.galnevia.app.data

/**
 * 路线层级分布的 8 类道路。`api` 是接口里的键名；`Other` 兜底未识别键。
 */
enum class RoadMixKind(val api: String) {
    Expressway("expressway"), National("national"), Provincial("provincial"), County("county"),
    Rural("rural"), Urban("urban"), Ferry("ferry"), Other("other");

    companion object {
        /** 按 api 键解析；未知→Other。 */
        fun of(api: String): RoadMixKind = entries.firstOrNull { it.api == api } ?: Other
    }
}
