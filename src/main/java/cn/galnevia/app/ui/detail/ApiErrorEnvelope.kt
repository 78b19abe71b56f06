package cn.galnevia.app.ui.detail

import kotlinx.serialization.Serializable

/** Backend error body; only the `error` field is decoded. */
@Serializable
internal data class ApiErrorEnvelope(val error: String? = null)
