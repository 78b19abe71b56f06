package cn.galnevia.app

import android.app.Application
import android.content.Context
import cn.galnevia.app.data.AppIntegrity
import cn.galnevia.app.data.AppPay
import cn.galnevia.app.data.BadgeStore
import cn.galnevia.app.data.DeviceId
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.NaviPrefs
import cn.galnevia.app.data.NetworkState
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyLocalStore
import cn.galnevia.app.data.RallyShareOffOutbox
import cn.galnevia.app.data.ReferralStore
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.RideLedger
import cn.galnevia.app.data.RiderStats
import cn.galnevia.app.data.RiderTagStore
import cn.galnevia.app.data.RouteLibrary
import cn.galnevia.app.data.SearchHistory
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.data.TrackStore
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.data.VehicleCatalog
import cn.galnevia.app.data.VehicleDetailStore
import cn.galnevia.app.data.VehiclePhotoStore
import cn.galnevia.app.diag.CrashHandler
import cn.galnevia.app.diag.CrashOutbox
import cn.galnevia.app.diag.CrashStore
import cn.galnevia.app.diag.DiagOutbox
import cn.galnevia.app.diag.DiagUploader
import cn.galnevia.app.diag.ForegroundSession
import cn.galnevia.app.ui.rally.RallyResumePrompt
import cn.galnevia.app.ui.share.WeChatShare

class GalneViaApp : Application() {
    // Install the crash handler as early as possible (attachBaseContext
    // precedes onCreate).
    override fun attachBaseContext(base: Context) {
        // Call super first so this application has its base context before the handler receives
        // it.
        super.attachBaseContext(base)
        CrashHandler.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Everything below runs only in the main process; other processes keep just the crash
        // handler.
        if (!CrashHandler.isMainProcess()) return
        // Capture the previous foreground session before registering the
        // activity callbacks that track this launch's screens.
        CrashOutbox.previous = ForegroundSession.takePrevious(this)
        registerActivityLifecycleCallbacks(ForegroundSession)
        CrashOutbox.kick(this)
        // Set up the diagnostic outbox, then start its uploader.
        DiagOutbox.init(this)
        DiagUploader.start(this)
        // Local stores load before any screen reads them (the profile first: cloud sync and the
        // moto gate load with it, and the ride ledger before the tracks that back-fill it).
        ProfileStore.init(this)
        DeviceId.init(this)
        SessionExpiry.init(this)
        ReferralStore.init(this)
        MembershipStore.init(this)
        RemoteConfig.init(this)
        AppPay.init(this)
        NetworkState.init(this)
        RideLedger.init(this)
        TrackStore.init(this)
        RouteLibrary.init(this)
        TripPhotoStore.init(this)
        VehiclePhotoStore.init(this)
        VehicleDetailStore.init(this)
        VehicleCatalog.init(this)
        RiderStats.init(this)
        RiderTagStore.init(this)
        BadgeStore.init(this)
        RallyLocalStore.init(this)
        RallyShareOffOutbox.init(this)
        NaviPrefs.init(this)
        cn.galnevia.app.navi.SupplyCapsulePrefs.init(this)
        SearchHistory.init(this)
        cn.galnevia.app.ui.common.Haptics.init(this)
        WeChatShare.register(this)
        AppIntegrity.kick(this)
        // Clear leftover Baidu crash data on a low-priority daemon thread;
        // failures are ignored.
        val leveldbPackage = packageName
        Thread({ runCatching { CrashStore.purgeBaiduLeftovers(leveldbPackage) } }, "wt-crash-sweep")
            .apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /** 回到前台或网络恢复时:先补发没送达的关共享,再按服务端回显的共享状态决定要不要提示续上。 */
    suspend fun refreshShareEcho() {
        RallyShareOffOutbox.flush()
        RallyResumePrompt.checkIfNeeded()
    }
}
