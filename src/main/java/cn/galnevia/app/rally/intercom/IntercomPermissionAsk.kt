package cn.galnevia.app.rally.intercom

import android.Manifest

/** 一次请求要问哪些系统权限。 */
object IntercomPermissionAsk {

    /**
     * 这次要一次问齐的 Android 权限：录音只有在[mic]**没定论**时才问；
     * 通知许可只在 [IntercomAction.START] 且 [notifyAskable] 时才问。
     *
     * @param notifyAskable [IntercomNotify.askable] 的结果。
     */
    fun permissions(action: IntercomAction, mic: IntercomMicStatus, notifyAskable: Boolean): List<String> =
        buildList {
            // Only UNDETERMINED asks; GRANTED or DENIED adds nothing, so the list may be empty.
            if (mic == IntercomMicStatus.UNDETERMINED) add(Manifest.permission.RECORD_AUDIO)
            if (action == IntercomAction.START && notifyAskable) add(Manifest.permission.POST_NOTIFICATIONS)
        }
}
