package cn.galnevia.app.rally.intercom

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import cn.galnevia.app.data.MicPermission
import cn.galnevia.app.data.VoiceUsageCopy

/**
 * 平台对讲 — 录音权限的查询与推导.
 *
 * `ContextCompat.checkSelfPermission` 只返回 `PERMISSION_GRANTED`/`DENIED`, 没有「永久拒绝」.
 * 权限状态的推导抽成纯函数 [derive]; 副作用薄片 [status]/[granted] 只把 Context/Activity 喂进来.
 */
object IntercomMic {

    /**
     * 纯函数: 由 ([granted], [deniedBefore], [rationale]) 派生三态.
     * 未授权时推导委托 [MicPermission.mustGoToSettings] — 需去设置页 = DENIED, 否则未决.
     */
    fun derive(granted: Boolean, deniedBefore: Boolean, rationale: Boolean): IntercomMicStatus = when {
        granted -> IntercomMicStatus.GRANTED
        // granted is passed as false because the first branch already handled true.
        MicPermission.mustGoToSettings(false, deniedBefore, rationale) -> IntercomMicStatus.DENIED
        else -> IntercomMicStatus.UNDETERMINED
    }

    /** 是否已授权录音. */
    fun granted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * 当前 RECORD_AUDIO 状态(副作用薄片).
     * 已授权 → [MicPermission.noteGrantedSeen] 记下;
     * 未授权 → 喂 [VoiceUsageCopy.micAsked] 与 [MicPermission.rationale](无 Activity 时按 true), 由 [derive] 判定.
     */
    fun status(ctx: Context, activity: Activity?): IntercomMicStatus =
        if (granted(ctx)) {
            // The side effect happens only on the granted path; derive stays pure and can be
            // tested with plain booleans.
            MicPermission.noteGrantedSeen(ctx)
            IntercomMicStatus.GRANTED
        } else {
            // With no Activity the rationale counts as true. mustGoToSettings then decides between
            // DENIED and UNDETERMINED.
            derive(false, VoiceUsageCopy.micAsked(ctx), MicPermission.rationale(activity) ?: true)
        }
}
