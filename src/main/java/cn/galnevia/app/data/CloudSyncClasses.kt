package cn.galnevia.app.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pure wire/classification helpers for cloud sync.
 */
object CloudSyncClasses {

    /** reason → sync class (null = unknown/unmapped). */
    fun reasonClass(reason: String): SyncClass? = when {
        // Prefix match: any reason starting "garage" or "photo" counts as PROFILE.
        reason.startsWith("garage") || reason.startsWith("photo") -> SyncClass.PROFILE
        // "ledger" must match exactly, unlike the "track" and "route" prefixes.
        reason.startsWith("track") || reason.startsWith("route") || reason == "ledger" -> SyncClass.RIDE
        else -> null
    }

    /**
     * Sync settings body. `enabled` only when the ride flag is given;
     * `consentRev` only with enabled=true; `deleteCloud` only when
     * enabled=false or profile sync is off.
     */
    fun putBody(
        ride: Boolean?,
        profile: Boolean,
        consentRev: Int?,
        deleteCloud: Boolean,
    ): JsonObject = buildJsonObject {
        put("profileEnabled", profile)
        if (ride != null) put("enabled", ride)
        if (ride == true && consentRev != null) put("consentRev", consentRev)
        // Sent whenever profile is off, even if ride is null and "enabled" was omitted.
        if (ride == false || !profile) put("deleteCloud", deleteCloud)
    }

    enum class SyncClass { RIDE, PROFILE }
}
