/*
 * Shows a full-screen blocking page for a suspended account: a warning icon, a title, an
 * explanation and one appeal button wired to onAppeal. Each time the screen enters composition it
 * asks ProfileStore to refresh the account gate once; recompositions do not repeat the call. The
 * layout centres its content when it fits on screen and scrolls when it does not. Three private
 * spacers supply the fixed vertical gaps.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.ui.theme.AppColors

/**
 * 账号被暂停使用的拦截页。
 *
 * 页面上唯一的操作是提交申诉（[onAppeal]）。
 */
@Composable
fun AccountSuspendedScreen(onAppeal: () -> Unit) {
    // 进入停用页后重新检查一次账号状态。
    LaunchedEffect(Unit) { ProfileStore.refreshAccountGate(false) }
    // BoxWithConstraints exposes maxHeight, the screen height that the column below uses as its
    // minimum.
    BoxWithConstraints(Modifier.fillMaxSize().background(AppColors.bg)) {
        // verticalScroll gives the column unbounded height, so heightIn(min = maxHeight) is needed
        // for Arrangement.Center to centre short content. Padding comes after heightIn, so it sits
        // inside that minimum.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // A 64dp circle at 10% alpha behind a 32dp icon leaves a 16dp ring on each side.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(AppColors.dangerDeep.copy(alpha = 0.1f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The icon is decorative, with a null description, and the title below carries the
                // meaning.
                Icon(
                    Icons.Filled.GppBad,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = AppColors.dangerDeep
                )
            }
            Spacer12()
            Text(
                "账号已被暂停使用",
                color = AppColors.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer6()
            // Capping the width at 320dp keeps lines short on wide screens.
            Text(
                "暂停期间无法使用导航、发现、造路和约伴,已购买的会员权益不受影响。你可以提交申诉,我们会人工查看。",
                modifier = Modifier.widthIn(max = 320.dp),
                color = AppColors.sub,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp
            )
            Spacer18()
            // The tap is passed straight to onAppeal, and the screen does nothing else with it.
            WildPrimaryButton(
                "申诉",
                onAppeal,
                Modifier.widthIn(max = 260.dp)
            )
        }
    }
}

/**
 * size sets both width and height, but inside the column only the height shows as a gap.
 */
@Composable
private fun Spacer6() {
    Spacer(Modifier.size(6.dp))
}

@Composable
private fun Spacer12() {
    Spacer(Modifier.size(12.dp))
}

@Composable
private fun Spacer18() {
    Spacer(Modifier.size(18.dp))
}
