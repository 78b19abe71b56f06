/*
 * Renders the map approval notice from RemoteConfig as the final row of the discover list, after
 * passing it through keepNoticeSegments, in small muted centred text.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.ui.map.keepNoticeSegments
import cn.galnevia.app.ui.theme.AppColors

/**
 * 探索页列表尾部底注项：居中展示来自 `RemoteConfig` 的地图审图声明。
 */
@Composable
fun LazyItemScope.DiscoverFooterItem(footerModifier: Modifier) {
    // footerModifier comes first in the chain, so the full width and 4 dp top padding are added
    // after whatever the caller supplies.
    Text(
        text = keepNoticeSegments(RemoteConfig.mapApprovalNotice),
        modifier = footerModifier.fillMaxWidth().padding(top = 4.dp),
        color = AppColors.sub,
        fontSize = 11.sp,
        textAlign = TextAlign.Center
    )
}
