/*
 * Fills the screen with a placeholder while the route switches segments. It shows a centered card
 * with a spinner, the target segment name and a hint to keep driving. It holds no state and takes
 * no callbacks, so the caller decides when to replace it.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.theme.AppColors

/** 多路段切段占位:切换路段期间显示的过渡卡片,提示用户保持行驶。 */
@Composable
fun RelaySwitchingScreen(segmentName: String) {
    // The background comes before safeDrawingPadding, so its color reaches under the system bar
    // areas. The card is still centered inside the safe region.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.bg)
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center
    ) {
        // The 28dp horizontal padding keeps the card off the screen edges.
        WtCard(modifier = Modifier.padding(horizontal = 28.dp), padding = 22) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(modifier = Modifier.size(38.dp), color = AppColors.brand)
                // The segment name is inserted as is. A long name wraps and stays centered.
                Text(
                    text = "正在切换到 $segmentName 路段",
                    color = AppColors.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                // An 18sp line height on 12sp text spaces wrapped lines at 1.5 times the font
                // size.
                Text(
                    text = "保持当前行驶,路线切好会自动回到导航",
                    color = AppColors.sub,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                )
            }
        }
    }
}
