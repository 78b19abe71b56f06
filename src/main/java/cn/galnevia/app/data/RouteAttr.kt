/*
 * Holds the string constants and pure rules for a route's attribute badges, its curves-and-surface
 * detail line and whether it may be marked offroad. Surface values are resolved through
 * RouteSurface.of, and a null result simply drops the surface badge or the surface suffix.
 */
package cn.galnevia.app.data

/**
 * 路线属性徽标与详情行的纯逻辑。
 * 徽标顺序固定：surface 在前、curvy 在后。
 */
object RouteAttr {
    const val MARK_OFFROAD_CONFIRM =
        "\u6807\u6210\u8d8a\u91ce\u540e,\u5176\u4ed6\u4eba\u53ea\u80fd\u770b\u5230\u793a\u610f\u8f6e\u5ed3\u548c\u5165\u53e3,\u4e0d\u80fd\u6539\u56de\u94fa\u88c5;\u9700\u8981\u91cd\u65b0\u5ba1\u6838,\u901a\u8fc7\u524d\u4e0d\u4f1a\u51fa\u73b0\u5728\u53d1\u73b0\u9875\u3002"
    const val MARK_OFFROAD_FAILED = "\u6ca1\u80fd\u6807\u4e3a\u8d8a\u91ce,\u8bf7\u7a0d\u540e\u518d\u8bd5"
    const val MARK_OFFROAD_OK = "\u5df2\u6807\u4e3a\u8d8a\u91ce\u4e3a\u4e3b"
    const val MARK_OFFROAD_TITLE = "\u6807\u4e3a\u8d8a\u91ce\u4e3a\u4e3b"
    const val OFFROAD_PUBLISH_NOTE =
        "\u8bf7\u52ff\u53d1\u5e03\u7a7f\u8d8a\u81ea\u7136\u4fdd\u62a4\u533a\u3001\u7981\u6b62\u901a\u884c\u533a\u57df\u7684\u8def\u7ebf;\u8d8a\u91ce\u8def\u7ebf\u4eba\u5de5\u5ba1\u6838\u901a\u8fc7\u540e\u624d\u4f1a\u516c\u5f00"

    /** 路面未知或为铺装时才可标为越野。 */
    fun canMarkOffroad(surface: String?): Boolean =
        surface.isNullOrEmpty() || surface == RouteSurface.Paved.api

    /**
     * 路线的属性徽标。curvy 只有为 `true` 时才显示「弯多」。
     */
    fun badges(curvy: Boolean?, surface: String?): List<RouteBadge> = buildList {
        // The ?.let chain adds nothing when the surface is unrecognised or has no badge, so the
        // list holds zero, one or two badges.
        RouteSurface.of(surface)?.badge?.let { add(RouteBadge(it, isSurface = true)) }
        if (curvy == true) add(RouteBadge("弯多", isSurface = false))
    }

    /**
     * 「弯道 · 路面」详情行。两项都没有 → null。
     */
    fun detailLine(
        curves: RouteCurves?,
        surface: String?,
    ): String? {
        val parts = buildList {
            // Curves contribute whenever the object exists, so count 0 and sharp 0 still produce a
            // part.
            if (curves != null) add("弯道 ${curves.count} 个 · 急弯 ${curves.sharp} 个")
            RouteSurface.of(surface)?.detailSuffix?.let { add(it) }
        }
        // Parts are joined with a middle dot; an empty list yields null rather than an empty
        // string.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }
}
