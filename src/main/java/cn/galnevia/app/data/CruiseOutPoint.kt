package cn.galnevia.app.data

/** 一个输出点：fix、时间戳 t、速度 speedMS（可为 null）及 repeated 标记。 */
data class CruiseOutPoint(val fix: CruiseFix, val t: Long, val speedMS: Double?, val repeated: Boolean)
