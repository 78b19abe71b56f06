/*
 * Holds one gate decision for a trip as a serializable value: the vehicle, whether charging or a
 * hold applies, today's used, limit and remaining counts, payment and upgrade flags, and the
 * bucket in use. Every property has a default, so decoding fills in any key that is absent.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MotoGate(
    val vehicle: String = "moto",
    val motoNeeded: Boolean = false,
    val charged: Boolean = false,
    val held: Boolean = false,
    val tripKey: String = "",
    val usedToday: Int = 0,
    val limitToday: Int = 0,
    val remainingToday: Int = 0,
    val paid: Boolean = false,
    val reason: String = "",
    val message: String = "",
    val upgrade: Boolean = false,
    val enforced: Boolean = true,
    val serverDay: String = "",
    /** 本机记下这条结论的日历日(ISO);空时按 [serverDay] 或当天算。 */
    val calibratedDay: String = "",
    val limitFree: Int? = null,
    val limitPaid: Int? = null,
    val upgradeLabel: String? = null,
    val blocked: Boolean = false,
    val bucket: String = "",
    // replicate 桶的用量
    val replicate: GateBucketUsage? = null,
) {
    /**
     * True only for the exact string "car"; the default "moto", or any other value, gives false.
     */
    val isCar: Boolean get() = vehicle == "car"
    /**
     * An empty bucket, the default, gives false.
     */
    val isReplicate: Boolean get() = bucket == BUCKET_REPLICATE
    companion object {
        const val BUCKET_REPLICATE = "replicate"
        const val ROLE_ROUTE = "route"
    }
}
