package cn.galnevia.app

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * The host's part for uncaught exceptions: on a device the platform has a default handler before the
 * app starts, and diag.CrashHandler hands each crash on to it; with none it ends the process, which
 * here would end the whole test run. This one prints the crash, as a plain JVM does.
 */
class HostCrashListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        if (Thread.getDefaultUncaughtExceptionHandler() != null) return
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            System.err.println("Exception in thread \"${t.name}\"")
            e.printStackTrace()
        }
    }
}
