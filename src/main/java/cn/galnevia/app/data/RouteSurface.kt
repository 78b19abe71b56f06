package cn.galnevia.app.data

/**
 * Surface kinds with API strings and labels; Paved has no badge or suffix, and of returns null for
 * unmatched or null input.
 */
enum class RouteSurface(
    val api: String,
    val pickerLabel: String,
    val badge: String?,
    val detailSuffix: String?,
) {
    Paved("paved", "铺装为主", null, null),
    Mixed("mixed", "部分非铺装", "非铺装", "部分非铺装"),
    Offroad("offroad", "越野为主", "越野", "越野为主");

    companion object {
        fun of(api: String?): RouteSurface? = entries.find { it.api == api }
    }
}
