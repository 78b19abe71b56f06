package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 账号合并请求 body,仅 mergeToken 一个字段。
 */
@Serializable
data class PhoneMergeBody(val mergeToken: String)
