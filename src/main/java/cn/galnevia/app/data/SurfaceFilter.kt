/*
 * Surface choices, each pairing a display label with an optional parameter; Any has none.
 */
package cn.galnevia.app.data

enum class SurfaceFilter(val label: String, val param: String?) {
    Any("不限", null),
    Mixed("非铺装", "mixed"),
    Offroad("越野", "offroad"),
}
