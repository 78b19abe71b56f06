/*
 * Backend gender values, whose lowercase constant names serialize as male/female/unspecified.
 * label gives display text, badge adds a symbol, and unspecified has an empty badge.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 性别（后端枚举 male/female/unspecified）。 */
@Serializable
enum class Gender {
    male,
    female,

    /** 不显示 —— 徽章为空。 */
    unspecified;

    val label: String
        get() = when (this) {
            male -> "男"
            female -> "女"
            unspecified -> "不显示"
        }

    /** 带符号徽章（不显示→无徽章）。 */
    val badge: String
        get() = when (this) {
            male -> "♂ 男"
            female -> "♀ 女"
            unspecified -> ""
        }
}
