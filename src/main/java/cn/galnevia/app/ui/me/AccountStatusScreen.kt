/*
 * Renders an account status page: a header with a back action above a scrolling, width-capped
 * column that holds either a login prompt or the status section. The caller supplies the
 * navigation callbacks and an optional sessions precheck result. The status section shows when a
 * profile is logged in or a precheck is present. The login prompt keeps no state and only forwards
 * the tap to onLogin.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SessionsResult
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.theme.AppColors

@Composable
fun AccountStatusScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    precheck: SessionsResult? = null,
    autoRecover: Boolean = false,
) {
    // A precheck result lets the status be shown even without a logged-in profile
    val showStatus = ProfileStore.isLoggedIn() || precheck != null
    // The state is remembered before the branch, so it is created even while the login prompt is
    // shown; precheck and autoRecover are passed through unchanged.
    val st = rememberAccountStatusState(precheck, autoRecover)
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("账号状态", onBack)
        // Vertical scrolling keeps all content reachable when imePadding takes space for the
        // keyboard, and the width cap stops it stretching past 640.dp on wide screens.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().wtMaxContentWidth(640.dp).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // For example, no logged-in profile and a null precheck gives the prompt; if either
            // one holds, the status section appears.
            if (!showStatus) {
                NotLoggedIn(onLogin)
            } else {
                AccountStatusSection(st)
            }
            // Adds 8.dp of space after the last item, on top of the 14.dp item spacing.
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun NotLoggedIn(onLogin: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The content description is null because the texts below already say what the prompt
        // means.
        Icon(Icons.Filled.PersonSearch, null, Modifier.size(34.dp), tint = AppColors.brand)
        Text("登录后可查看账号状态", color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("这里会显示账号是否正常、以及这个号在哪几台设备上登着。",
            color = AppColors.sub, fontSize = 12.sp, textAlign = TextAlign.Center)
        // The button only calls onLogin; the caller handles navigation.
        WildPrimaryButton("去登录", onLogin, Modifier.padding(top = 4.dp))
    }
}
