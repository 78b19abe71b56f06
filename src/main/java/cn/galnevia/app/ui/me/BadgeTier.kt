/*
 * Splits one badge list into three display groups by earned flag and progress, each with its own
 * heading and hint.
 */
package cn.galnevia.app.ui.me

/**
 * 勋章按进度分的三档:
 *   · 已达成
 *   · 进行中: 按接近程度排
 *   · 待解锁
 */
internal enum class BadgeTier(val label: String, val hint: String) {
    EARNED("已达成", "你已经拿到的"),
    ACTIVE("进行中", "已经开了个头,按接近程度排"),
    LOCKED("待解锁", "还没开始");

    /** 不返回 null: 调用方不用再判断. */
    fun pick(all: List<Badge>): List<Badge> = when (this) {
        EARNED -> all.filter { it.earned }
        // Closest first: progress 0.8 sorts before 0.3.
        ACTIVE -> all.filter { !it.earned && it.progress > 0f }.sortedByDescending { it.progress }
        LOCKED -> all.filter { !it.earned && it.progress <= 0f }
    }
}
