package cn.galnevia.app.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A missing id gets a fresh random UUID on each construction or decode.
 */
@Serializable
data class Vehicle(
    val id: String = UUID.randomUUID().toString(),
    val brand: String = "",
    val category: String = "",
    val model: String = "",
    val brandKey: String? = null,
    val updatedAt: Long = 0L,
    val owner: String? = null,
    // Local photo file path; never part of the synced garage doc.
    val photoPath: String? = null,
)
