/*
 * Lists the voice input targets, each with its UI label, its accessibility text, the slot the
 * spoken result fills, and the dot style shown for it.
 */
package cn.galnevia.app.data

/**
 * 语音说点的 4 个目标：标题、无障碍描述、对应的 [SpokenSlot] 与圆点样式。
 * 说分段点与说途经点同落 VIA 槽。
 */
enum class VoiceTarget(
    val title: String,
    val a11y: String,
    val slot: SpokenSlot,
    val dot: Dot,
) {
    START("说起点", "语音说起点", SpokenSlot.START, Dot.START),
    VIA("说途经点", "语音说途经点", SpokenSlot.VIA, Dot.VIA),
    SEGMENT("说分段点", "语音说分段点", SpokenSlot.VIA, Dot.VIA),
    END("说目的地", "语音说目的地", SpokenSlot.END, Dot.END);

    /** 槽位圆点样式：直径（dp）与是否描边。 */
    enum class Dot(val sizeDp: Int, val edged: Boolean) { START(11, false), VIA(9, false), END(11, true) }
}
