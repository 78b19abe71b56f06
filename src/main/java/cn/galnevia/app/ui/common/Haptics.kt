package cn.galnevia.app.ui.common

import android.content.Context
import android.os.Vibrator
import android.os.VibrationEffect

/**
 * 触感反馈：轻点、成功、警示、失败四种震动。[init] 后可在任意线程调用；未初始化或设备无
 * 振动器时什么也不做。
 */
object Haptics {
    @Volatile private var vibrator: Vibrator? = null

    fun init(context: Context) {
        vibrator = context.applicationContext.getSystemService(Vibrator::class.java)
    }

    /** 轻点 */
    fun tap() = play(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE))

    /** 成功：两下短震 */
    fun success() = play(VibrationEffect.createWaveform(longArrayOf(0, 25, 60, 25), -1))

    /** 警示：一下长震 */
    fun warning() = play(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))

    /** 失败：三下短震 */
    fun error() = play(VibrationEffect.createWaveform(longArrayOf(0, 30, 50, 30, 50, 30), -1))

    private fun play(effect: VibrationEffect) {
        val v = vibrator ?: return
        if (v.hasVibrator()) runCatching { v.vibrate(effect) }
    }
}
