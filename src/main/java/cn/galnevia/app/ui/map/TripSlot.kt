/*
 * Marks which draft field awaits input, and maps each slot to the VoiceTarget of the same name.
 */
package cn.galnevia.app.ui.map

import cn.galnevia.app.data.VoiceTarget

/** 行程草稿中当前待填的槽位。 */
enum class TripSlot {
    START,
    VIA,
    END,
    ;

    val voiceTarget: VoiceTarget get() = when (this) {
        START -> VoiceTarget.START
        VIA -> VoiceTarget.VIA
        END -> VoiceTarget.END
    }
}
