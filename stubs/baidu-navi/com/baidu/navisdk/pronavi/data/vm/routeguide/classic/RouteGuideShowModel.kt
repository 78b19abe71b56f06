// Stand-in for Baidu Navi SDK's com.baidu.navisdk.pronavi.data.vm.routeguide.classic.RouteGuideShowModel (not served): what the guide panel shows for the next manoeuvre.
package com.baidu.navisdk.pronavi.data.vm.routeguide.classic

class RouteGuideShowModel(
    private val iconRes: Int = 0,
    private val showWaitAnim: Boolean = false,
    private val defaultLink: String? = null,
) {
    fun getIconRes(): Int = iconRes

    fun isShowWaitAnim(): Boolean = showWaitAnim

    fun getDefaultLink(): String? = defaultLink
}
