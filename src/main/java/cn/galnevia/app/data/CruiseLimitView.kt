package cn.galnevia.app.data

/**
 * 已处理好摩托提示的限速展示。
 */
data class CruiseLimitView(
    /** 现行限速 km/h */
    val kmh: Int,
    /** 摩托车限速提示 */
    val moto: Boolean,
) {
    /** 语音句：限速（摩托时带“摩托”前缀） */
    val spoken: String get() = (if (moto) "摩托限速 " else "限速 ") + kmh
}
