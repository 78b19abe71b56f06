package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** Connect/claim result; `other` carries the other session when present. */
@Serializable
data class ClaimResult(
    val result: String = "",
    val silent: Boolean = false,
    val other: OtherSession? = null,
)
