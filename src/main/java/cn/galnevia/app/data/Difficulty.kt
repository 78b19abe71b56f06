package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 难度档位。serial name 即 wire 词,勿改。 */
@Suppress("EnumEntryName")
@Serializable(with = DifficultySerializer::class)
enum class Difficulty {
    /**
     * Declaration order sets the order of choices.
     */
    easy,
    medium,
    hard,
    expert,

    /** 无法识别的 wire 值反序列化到此。 */
    unknown;

    /**
     * This when is exhaustive, so a new entry will not compile until it gets a label.
     */
    val label: String get() = when (this) {
        easy -> "简单"; medium -> "中等"; hard -> "困难"; expert -> "专家"
        unknown -> "—"   // 意外档位不外露 wire 词
    }

    companion object {
        /** 可选档位(剔除 unknown)。 */
        val choices: List<Difficulty> get() = entries.filter { it != unknown }
    }
}
