// Stand-in for Baidu Navi SDK's com.baidu.navisdk.pronavi.util.PanelDimens (not served): which dimension the landscape guide panel uses.
package com.baidu.navisdk.pronavi.util

import com.baidu.navisdk.embed.R

object PanelDimens {
    fun landMainGuideWidthRes(): Int = R.dimen.nsdk_rg_guide_panel_land_main_guide_width
}
