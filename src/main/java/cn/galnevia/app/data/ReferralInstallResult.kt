/*
 * Holds the invite code returned for a referral install, defaulting to empty when absent.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReferralInstallResult(val inviteCode: String = "")
