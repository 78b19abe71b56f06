/*
 * Maps each point-picking slot to the voice target used when that slot is filled by voice.
 */
package cn.galnevia.app.ui.createroute

import cn.galnevia.app.data.VoiceTarget

/** 选点槽位。 */
internal enum class PointTarget { Start, End, AddWaypoint, FindStart;
    /** 选点槽位对应的语音 target。 */
    val voiceTarget: VoiceTarget
        get() = when (this) {
            Start -> VoiceTarget.START
            End -> VoiceTarget.END
            // A waypoint slot maps to the segment target.
            AddWaypoint -> VoiceTarget.SEGMENT
            FindStart -> VoiceTarget.START // 区域起点=起点
        }
}
