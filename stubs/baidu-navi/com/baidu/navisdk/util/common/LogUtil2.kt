// Stand-in for Baidu Navi SDK's com.baidu.navisdk.util.common.LogUtil2 (not served): per-module logging to android.util.Log, off unless opened.
package com.baidu.navisdk.util.common

import android.util.Log

class LogUtil2(private val module: String) {
    @Volatile var open: Boolean = false

    fun isOpen(): Boolean = open

    fun isLoggable(): Boolean = open

    fun d(): Boolean = open

    fun log(tag: String, msg: String) {
        if (open) Log.d("$module-$tag", msg)
    }

    fun e(tag: String, msg: String) {
        if (open) Log.e("$module-$tag", msg)
    }

    companion object {
        @JvmField val PRO_NAV = LogUtil2("PRO_NAV")
    }
}
