/*
 * Renders the push-notification preferences screen in Compose. The main composable works out
 * fixture and login status from its parameters and ProfileStore, then keeps remembered state
 * holders. It hands those holders to startNotificationSettingsLoad and
 * NotificationSettingsToggles, which write results back, and the UI recomposes from the delegated
 * reads. A LaunchedEffect keyed on the login flag starts the first load, and the retry button
 * reruns the same load in the remembered coroutine scope. The smaller composables below are
 * presentational; PrefToggle and Divider are internal, so other files in the module can reuse
 * them.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.NotificationPrefs
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.Haptics
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.SectionLabel
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Push notification preferences.
 *
 * Optimistic with rollback: a switch flips and the new value is sent
 * immediately; if the save fails the switch snaps back and a quiet line below
 * says so. [isFixture], [forceLoggedOut] and [prefs] supply canned states;
 * production callers leave them at their defaults.
 */
@Composable
fun NotificationSettingsScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit = {},
    prefs: NotificationPrefs? = null,
    isFixture: Boolean = false,
    forceLoggedOut: Boolean = false,
) {
    // Any canned prefs, a forced logout or the fixture flag counts as a fixture, so no network
    // fetch happens. A fixture with prefs is treated as logged in even without a stored session.
    val canFixture = prefs != null || forceLoggedOut || isFixture
    // forceLoggedOut overrides everything else; otherwise either a stored session or supplied
    // prefs counts as logged in. For example, forceLoggedOut=false, no session and prefs non-null
    // gives true.
    val loggedIn = !forceLoggedOut &&
        (ProfileStore.isLoggedIn() || prefs != null)

    // The states are held as objects so the load and save helpers can write them.
    val currentState = remember { mutableStateOf(prefs) }
    // current starts as the supplied prefs, so in production it is null until a load fills it, and
    // while null the toggles stay disabled.
    val current by currentState
    // The spinner starts visible only for a real logged-in screen. With isFixture=true, canFixture
    // is true, so loading starts false and the first frame shows no progress row.
    val loadingState = remember { mutableStateOf(!canFixture && loggedIn) }
    val loading by loadingState
    val loadErrorState = remember { mutableStateOf<ApiFailure?>(null) }
    val loadError by loadErrorState
    val saveFailedState = remember { mutableStateOf(false) }
    val saveFailed by saveFailedState
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val scope = rememberCoroutineScope()

    // Fixture and logged-out states never hit the network; this also covers the retry button.
    suspend fun load() = startNotificationSettingsLoad(canFixture, loggedIn, loadingState, loadErrorState, currentState)

    // loggedIn is recomputed from ProfileStore on every recomposition, so keying on it restarts
    // the load when login status flips while the screen is shown.
    LaunchedEffect(loggedIn) { load() }

    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("推送通知", onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .wtMaxContentWidth(640.dp)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Returning from the inner Column lambda skips every settings widget, status line and
            // footer, leaving only the header and the login prompt.
            if (!loggedIn) {
                NotLoggedIn(onLogin)
                return@Column
            }

            PlatformCard()

            SectionLabel(Icons.Filled.NotificationsActive, "推送哪些消息")
            // Default prefs give the switches something to draw before data arrives; they cannot
            // be edited, because enabled is false whenever current is null.
            val shown = current ?: NotificationPrefs()
            // With loaded prefs, loading=false and saving=true, this is false, so a second toggle
            // cannot start while a save is still in flight.
            val enabled = current != null && !loading && !saving
            WtCard {
                // Canned saves (isFixture) always fail, to show the rollback state.
                NotificationSettingsToggles(shown, enabled, scope, isFixture, currentState, saveFailedState, savingState)
            }
            // The progress row sits below the card, so the layout above it does not shift when
            // loading ends.
            if (loading) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    CircularProgressIndicator(
                        Modifier.size(14.dp), color = AppColors.brand, strokeWidth = 2.dp,
                    )
                    Text("正在读取设置…", color = AppColors.sub, fontSize = 12.sp)
                }
            }
            // The failure message and retry link appear only while loadError is non-null.
            loadError?.let {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(it.message, color = AppColors.warnDeep, fontSize = 12.sp)
                    // The launched load is tied to this screen's composition scope, so it is
                    // cancelled if the screen leaves composition.
                    TextButton(onClick = { scope.launch { load() } }, contentPadding = PaddingValues(0.dp)) {
                        Text("重新读取", color = AppColors.brandDark, fontSize = 12.sp)
                    }
                }
            }
            // This line shows only whether the last save failed; the toggles helper sets and
            // clears the flag through saveFailedState.
            if (saveFailed) {
                Text("没保存上,请再试一次", color = AppColors.dangerDeep, fontSize = 12.sp)
            }
            Text(
                "关闭某一组后,这些消息不再推送到锁屏,但仍会保存在「消息」页。",
                color = AppColors.sub, fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun PlatformCard() {
    // The card uses the brand colour at 8% alpha as a tinted background, which marks it as
    // information rather than a setting.
    WtCard(color = AppColors.brand.copy(alpha = 0.08f), padding = 14) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "当前版本支持通知中心推送",
                color = AppColors.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "锁屏和状态栏提醒会跟随系统通知权限;应用外的铃铛徽章仍未接入。",
                color = AppColors.sub,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

@Composable
internal fun Divider() {
    // The 14dp start inset matches PrefToggle's 14dp horizontal padding, so dividers line up with
    // the row text rather than the card edge.
    HorizontalDivider(Modifier.padding(start = 14.dp), color = AppColors.line.copy(alpha = 0.7f))
}

/**
 * One labelled switch row. The switch reports the requested new value through onCheckedChange and
 * does not hold any state of its own, so the caller must update checked for the switch to move.
 */
@Composable
internal fun PrefToggle(
    title: String,
    desc: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width the switch does not need, which keeps the
        // switch pinned to the right edge even with long descriptions.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // When disabled, the title drops to the secondary colour as well as the switch greying
            // out.
            Text(title, color = if (enabled) AppColors.ink else AppColors.sub, fontSize = 15.sp)
            Text(
                desc,
                color = AppColors.sub,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }
        Spacer(Modifier.size(10.dp))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = AppColors.brand),
        )
    }
}

/**
 * Shown in place of all settings when not logged in; the button only invokes the caller's onLogin
 * callback.
 */
@Composable
private fun NotLoggedIn(onLogin: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            Icons.Filled.NotificationsActive, null,
            Modifier.size(34.dp), tint = AppColors.brand,
        )
        Text("登录后设置推送", color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "推送偏好按账号保存",
            color = AppColors.sub, fontSize = 12.sp, textAlign = TextAlign.Center,
        )
        WildPrimaryButton("去登录", onLogin, Modifier.padding(top = 4.dp))
    }
}
