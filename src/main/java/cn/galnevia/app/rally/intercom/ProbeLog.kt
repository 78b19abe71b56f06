package cn.galnevia.app.rally.intercom

import android.os.SystemClock
import android.util.Log

/** Timestamped probe logger that also fills the on-screen result box. */
internal class ProbeLog(private val lines: MutableList<String>) {
    private val t0 = SystemClock.elapsedRealtime()
    fun i(msg: String) {
        val dt = (SystemClock.elapsedRealtime() - t0) / 1000.0
        // Seconds since construction, one decimal, width 5: 2345 ms prints as "[+  2.3s]".
        val line = "[+%5.1fs] %s".format(dt, msg)
        Log.i("wt-ic", line)
        lines += line
    }
}
