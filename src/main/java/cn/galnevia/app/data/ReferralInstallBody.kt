package cn.galnevia.app.data

import kotlinx.serialization.Serializable

// ── Referral / 邀请码 ───────────────────────────────────────────────────

@Serializable
data class ReferralInstallBody(
    val installId: String,
    val platform: String,
    val osVersion: String,
)
