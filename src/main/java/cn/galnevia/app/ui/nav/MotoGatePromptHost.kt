package cn.galnevia.app.ui.nav

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.GateVerdict
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.ui.me.AccountStatusScreen
import cn.galnevia.app.ui.me.LoginScreen
import cn.galnevia.app.ui.me.MembershipScreen
import cn.galnevia.app.ui.theme.AppColors

/** 闸门底单的内容:标题、正文,底部动作条。 */
@Composable
internal fun ColumnScope.MotoGateSheetContent(
    verdict: GateVerdict,
    onContinue: () -> Unit,
    onUpgrade: () -> Unit,
    onLogin: () -> Unit,
    onAppeal: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.Info, null, Modifier.size(22.dp), tint = if (verdict.blocked) AppColors.danger else AppColors.warn)
            Text(MotoGateCopy.title(verdict.reason), color = AppColors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(MotoGateCopy.body(verdict), color = AppColors.sub, fontSize = 13.sp, lineHeight = 19.sp)
        verdict.chargedNote?.let { Text(it, color = AppColors.brand, fontSize = 12.sp) }
    }
    MotoGateSheetButtons(verdict, onAppeal, onUpgrade, onDismiss, onContinue, onLogin)(this)
}

/**
 * 摩托闸门的提示宿主:[verdict] 非空时弹底单。继续 → [onContinue];关掉 → [onCancel];
 * 开通会员 / 登录 / 申诉在本页盖上对应页面,关掉后刷新会员状态并 [onRetry] 重新过闸。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MotoGatePromptHost(
    verdict: GateVerdict?,
    onContinue: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) {
    var side by remember { mutableStateOf(Side.NONE) }
    var refreshTick by remember { mutableStateOf(0) }
    LaunchedEffect(refreshTick) {
        if (refreshTick == 0) return@LaunchedEffect
        MotoGatePromptRefresh()(this)
        onRetry()
    }
    val back: () -> Unit = { side = Side.NONE; refreshTick++ }
    if (side != Side.NONE) {
        BackHandler(onBack = back)
        Surface(Modifier.fillMaxSize(), color = AppColors.bg) {
            when (side) {
                Side.MEMBERSHIP -> MembershipScreen(MembershipStore.membership, MembershipStore.isPaid, back, onLogin = { side = Side.ACCOUNT })
                Side.ACCOUNT -> LoginScreen(onBack = back)
                Side.STATUS -> AccountStatusScreen(onBack = back, onLogin = { side = Side.STATUS_LOGIN })
                Side.STATUS_LOGIN -> LoginScreen(onBack = { side = Side.STATUS })
                Side.NONE -> Unit
            }
        }
        return
    }
    val v = verdict ?: return
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = AppColors.card,
        content = MotoGateSheetBody(
            v,
            onContinue = onContinue,
            onUpgrade = { side = Side.MEMBERSHIP },
            onLogin = { side = Side.ACCOUNT },
            onAppeal = { side = Side.STATUS },
            onDismiss = onCancel,
        ),
    )
}
