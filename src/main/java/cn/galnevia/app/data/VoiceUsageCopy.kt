package cn.galnevia.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Static copy + one-time-ask guards for voice-to-address ("语音说地址").
 */
object VoiceUsageCopy {
    const val TITLE = "语音说地址"
    const val LINE1 = "按住说地名、松开发送,最长 15 秒。"
    const val LINE2 = "接下来请允许使用麦克风;识别出的文字请核对后再选。"
    const val FINE_PRINT =
        "录音经我们的服务器交腾讯云识别成文字,两边都不保存录音。"
    const val ACCEPT  = "开启并继续"
    const val LATER   = "稍后再说"
    const val CHANGELOG =
        "新增语音说地址:搜索地点时点搜索框旁的话筒、按住说地名," +
        "这段录音(最长 15 秒)会经我们的服务器交给腾讯云语音识别转成文字,填入你正在填的搜索框;" +
        "我们不保存录音,腾讯云不保存录音、识别出的文字保存 7 天;不含位置坐标。" +
        "首次使用前会单独征得你的同意并请求麦克风权限,不用不影响任何功能。"

    /**
     * Both keys live in the shared "galnevia" preferences file, so their names must stay distinct
     * from other entries there.
     */
    private const val KEY_CONSENT_AT = "wt_voice_consent_at"
    private const val KEY_MIC_ASKED = "wt_mic_perm_asked"

    /** Up-front voice consent, stored as the consent time in epoch seconds. */
    fun consented(ctx: Context): Boolean =
        ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
            .getLong(KEY_CONSENT_AT, 0L) > 0L

    /**
     * Stores epoch seconds, not millis. consented() treats any positive value as consent, and
     * nothing here removes this key, so once written it stays true.
     */
    fun recordConsent(ctx: Context) {
        ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE).edit()
            .putLong(KEY_CONSENT_AT, System.currentTimeMillis() / 1000).apply()
    }

    /** One-shot mic ask guard: whether the permission has already been asked. */
    fun micAsked(ctx: Context): Boolean =
        ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
            .getBoolean(KEY_MIC_ASKED, false)

    /**
     * Set once asked so the permission prompt is not repeated; clearMicAsked() re-arms it.
     */
    fun markMicAsked(ctx: Context) {
        ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_MIC_ASKED, true).apply()
    }

    /** Forget that the mic permission was asked. */
    fun clearMicAsked(ctx: Context) {
        ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE).edit()
            .remove(KEY_MIC_ASKED).apply()
    }

    /**
     * Reads the live system grant, independent of micAsked(), which only records that the prompt
     * was shown.
     */
    fun micGranted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
}
