package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/// 心愿提交的结果：心愿总数 + 我此刻是否已心愿。
@Serializable
data class InterestResult(val interestedCount: Int = 0, val myInterested: Boolean = false)
