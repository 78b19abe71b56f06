/*
 * Chooses what the main activity shows and starts the work that depends on consent. A non-null
 * shot skips everything else and renders DebugScreen from intent extras. Otherwise a local agreed
 * flag, seeded from agreedAtLaunch, gates the rest. After consent, refreshShareEcho runs on every
 * ON_RESUME and whenever NetworkState.recoveries changes to a positive value. Screens are tried in
 * order: tamper block, forced update, then the main scaffold, with the consent screen shown until
 * the user agrees.
 */
package cn.galnevia.app

import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.galnevia.app.data.AppIntegrity
import cn.galnevia.app.data.NetworkState
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.diag.CrashOutbox
import cn.galnevia.app.diag.DiagUploader
import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.ui.common.TamperBlockScreen
import cn.galnevia.app.ui.common.UpdateRequiredScreen
import cn.galnevia.app.ui.navi.FirstRideResumeHost
import cn.galnevia.app.ui.onboarding.PrivacyConsentScreen
import kotlinx.coroutines.launch

/**
 * 主界面根：调试截图页、隐私同意页、篡改拦截/强制更新页与主脚手架，外加品牌名片。
 */
@Composable
internal fun MainActivityContent(
    activity: MainActivity,
    shot: String?,
    agreedAtLaunch: Boolean,
    previouslyAgreedRev: Int?,
    prefs: SharedPreferences?,
) {
    // Both values are read during composition and used as effect keys, so orientation is
    // recomputed whenever either differs on recomposition.
    val landscape = RemoteConfig.landscapeEnabled
    val revision = NaviDebug.revision
    LaunchedEffect(landscape, revision) {
        // Either condition frees rotation: landscape false with revision 0 locks portrait, while
        // revision 1 unlocks it.
        val unlocked = RemoteConfig.landscapeEnabled || NaviDebug.revision > 0
        activity.setRequestedOrientation(
            if (unlocked) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        )
    }
    if (shot != null) {
        // The step takes a string extra parsed as an int, otherwise an int extra, so "7" and 7
        // both give 7. The track id is the first non-null of three string extras, and playbackMs
        // defaults to 3000.
        DebugScreen(
            mode = shot,
            step = activity.intent.getStringExtra("rev")?.toIntOrNull()
                ?: activity.intent.getIntExtra("rev", 0),
            trackId = activity.intent.getStringExtra("doc")
                ?: activity.intent.getStringExtra("seed")
                ?: activity.intent.getStringExtra("fix"),
            routeId = activity.intent.getStringExtra("after"),
            playbackMs = activity.intent.getIntExtra("afterms", 3000).toLong(),
        )
        // Returning here means the debug path never creates the consent state or the refresh
        // effects.
        return
    }
    // Kept as local state so agreeing switches screens in place without a restart.
    var agreed by remember { mutableStateOf(agreedAtLaunch) }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // 仅已同意后注册：界面回到前台（ON_RESUME）时补拉。
    DisposableEffect(agreed, lifecycleOwner) {
        // The effect is keyed on agreed, so it reruns and attaches the observer once consent turns
        // true.
        if (!agreed) return@DisposableEffect onDispose {}
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                // The lifecycle callback is not a coroutine, so the refresh is launched on the
                // composition scope.
                scope.launch {
                    // If the application is not GalneViaApp, the refresh is skipped silently.
                    val app = activity.applicationContext as? GalneViaApp ?: return@launch
                    app.refreshShareEcho()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // Removing the observer here prevents duplicate observers when the keys change.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    val netEcho = NetworkState.recoveries
    LaunchedEffect(agreed, netEcho) {
        // A counter of zero means no recovery yet, so no refresh happens on first composition.
        // Later counter changes, or consent arriving while the counter is positive, each trigger
        // one refresh.
        if (!agreed || netEcho <= 0) return@LaunchedEffect
        val app = activity.applicationContext as? GalneViaApp ?: return@LaunchedEffect
        app.refreshShareEcho()
    }
    Box(Modifier.fillMaxSize()) {
        // Blocking needs both the remote switch and local detection, and it outranks the forced
        // update.
        if (agreed && RemoteConfig.tamperBlock && AppIntegrity.tampered) {
            TamperBlockScreen()
        } else if (agreed && RemoteConfig.mustUpdate) {
            UpdateRequiredScreen(RemoteConfig.storeUrl)
        } else if (agreed) {
            Box(Modifier.fillMaxSize()) {
                // Each open flag is consumed once, because its callback clears the activity field
                // after the scaffold handles it.
                RootScaffold(
                    openRallyRideId = activity.rallyFromNoti,
                    onRallyRideOpened = { activity.rallyFromNoti = null },
                    openLogin = activity.openLoginFromIntent,
                    onLoginOpened = { activity.openLoginFromIntent = false },
                    openTrackRecord = activity.openTrackRecordFromIntent,
                    onTrackRecordOpened = { activity.openTrackRecordFromIntent = false },
                )
                FirstRideResumeHost()
            }
        } else {
            Box(Modifier.fillMaxSize()) {
                // prefs!! throws if prefs is null when the user agrees. agreed is set last, so the
                // UI switches only after the consent-dependent calls are made.
                PrivacyConsentScreen(
                    previouslyAgreedRev = previouslyAgreedRev,
                    onAgree = {
                        // 落盘同意记录，随后启动依赖同意的各项初始化。
                        MainActivity.recordAgreement(prefs!!, System.currentTimeMillis())
                        activity.applyBaiduPrivacy()
                        activity.startAgreedSync()
                        activity.reportReferralInstall()
                        CrashOutbox.kick(activity.applicationContext)
                        DiagUploader.onConsented()
                        AppIntegrity.kick(activity.applicationContext)
                        agreed = true
                    },
                    onDecline = { activity.finish() },
                )
            }
        }
        // BrandSplash is drawn last in the outer Box, so it stacks above whichever branch
        // rendered.
        BrandSplash()
    }
}
