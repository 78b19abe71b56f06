/*
 * Serializable report payload of a reason, a detail and a nickname.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Input without detail decodes to an empty detail, but reason and nickname have no default and
 * must be present.
 */
@Serializable
data class ReportBody(val reason: String, val detail: String = "", val nickname: String)
