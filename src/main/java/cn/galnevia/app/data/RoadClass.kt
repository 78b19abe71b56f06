package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * 道路类别。宽松解码：未知值 → [unknown]。
 */
@Serializable(with = RoadClassSerializer::class)
enum class RoadClass {
    /**
     * unknown is the decode fallback for unrecognised values, and it shares the "other" label.
     */
    national, expressway, provincial, other, unknown;

    /** 显示文案：不走高速 / 高速 / 省道 / 其他。 */
    val label: String get() = when (this) {
        national -> "不走高速"
        expressway -> "高速"
        provincial -> "省道"
        // unknown 与 other 同文案显示为「其他」。
        other, unknown -> "其他"
    }
}
