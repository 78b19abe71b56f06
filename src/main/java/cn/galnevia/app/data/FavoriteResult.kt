package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 收藏操作响应 {favorited, favoriteCount}。 */
@Serializable
data class FavoriteResult(
    val favorited: Boolean = false,
    val favoriteCount: Int = 0,
)
