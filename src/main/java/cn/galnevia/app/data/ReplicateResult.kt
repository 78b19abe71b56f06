package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 复刻路线的结果(当前复刻计数) */
@Serializable
data class ReplicateResult(val replicateCount: Int = 0)
