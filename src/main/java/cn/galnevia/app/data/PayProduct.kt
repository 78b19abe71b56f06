package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * A product offered for purchase.
 */
@Serializable
data class PayProduct(
    val id: String,
    val kind: String = "tier",
    val name: String,
    val price: String,
    val amountCents: Long = 0,
    val days: Int = 0,
    val sub: String = "",
    val badge: String? = null,
    val recommended: Boolean = false,
    val disclosure: String = "",
    val expiresAt: String? = null,
)
