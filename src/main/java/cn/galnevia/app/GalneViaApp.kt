package cn.galnevia.app

import android.app.Application
import android.content.Context
import cn.galnevia.app.data.AppIntegrity
import cn.galnevia.app.diag.CrashHandler
import cn.galnevia.app.diag.CrashOutbox
import cn.galnevia.app.diag.CrashStore
import cn.galnevia.app.diag.DiagOutbox
import cn.galnevia.app.diag.DiagUploader
import cn.galnevia.app.diag.ForegroundSession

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
        AppIntegrity.kick(this)
        // Clear leftover Baidu crash data on a low-priority daemon thread;
        // failures are ignored.
        val leveldbPackage = packageName
        Thread({ runCatching { CrashStore.purgeBaiduLeftovers(leveldbPackage) } }, "wt-crash-sweep")
            .apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }
}
