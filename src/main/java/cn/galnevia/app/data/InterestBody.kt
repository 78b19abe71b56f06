package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/// 心愿提交体，只带心愿留名。
@Serializable
data class InterestBody(val nickname: String = "")
