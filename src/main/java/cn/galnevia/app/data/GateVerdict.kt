/*
 * Turns a MotoGate result into the car-or-moto verdict the app acts on, deciding which reason
 * sheet to show, whether the trip was charged or held, and the quota and replicate figures. from()
 * derives every field from the gate. The car, charge and replicate-block outcomes only count when
 * the gate is enforced. The computed properties read those fields back for display.
 * forLocalEngineDown() rewrites a verdict that needs the local engine into a
 * car/engine_unavailable one.
 */
package cn.galnevia.app.data

data class GateVerdict(
    val vehicle: String, // car | moto
    val reason: String = "",
    val charged: Boolean = false,
    val held: Boolean = false,
    val message: String = "",
    val upgrade: Boolean = false,
    val paid: Boolean = false,
    val limitToday: Int = 0,
    val remainingToday: Int = 0,
    val motoNeeded: Boolean = false,
    val source: Source,
    val confirm: MotoGateStore.TripConfirm? = null,
    /** 升级目标套餐标签。 */
    val upgradeLabel: String = "",
    /** replicate 次数已用完而被拦阻。 */
    val replicateBlocked: Boolean = false,
    /** replicate 次数上限。 */
    val replicateLimit: Int = 0,
) {
    /** 是否为车型判定。 */
    val isCar get() = vehicle == "car"

    /** reason 非空时需弹底单。 */
    val needsSheet get() = reason.isNotEmpty()

    /** 被禁或被 replicate 拦阻。 */
    val blocked get() = banned || replicateBlocked
    /**
     * from() maps account_banned to engine_unavailable, so only verdicts built directly with this
     * reason report banned.
     */
    val banned get() = reason == "account_banned"

    /** charged 且未 held 时展示后端 message。 */
    val chargedNote: String?
        get() = if (charged && !held && message.isNotBlank()) message else null

    /**
     * motoNeeded=true 且未被 replicate 拦阻时，转为 car/engine_unavailable 判定，
     * 同时清除 upgrade 与 confirm，source = LOCAL_ENGINE。
     */
    fun forLocalEngineDown(): GateVerdict =
        if (motoNeeded && !replicateBlocked)
            /**
             * copy keeps charged, held, message, quota and replicate fields from the original
             * verdict.
             */
            copy(
                vehicle = "car",
                reason = "engine_unavailable",
                upgrade = false,
                source = Source.LOCAL_ENGINE,
                confirm = null,
            )
        else this

    enum class Source { SERVER, RELEASED, LOCAL_DENIED, LOCAL_ENGINE, ENGINE_DOWN_UNREACHABLE, LOGIN, REJECTED, UNSUPPORTED, BANNED }

    companion object {
        fun from(g: MotoGate, source: Source = Source.SERVER): GateVerdict {
            // An unenforced car gate yields a moto verdict with an empty reason.
            val isCar = g.isCar && g.enforced
            // Only an enforced block with reason replicate_exhausted sets replicateBlocked; other
            // blocked gates do not.
            val rBlocked = g.blocked && g.enforced && g.reason == "replicate_exhausted"
            // Replicate exhaustion wins even on a car gate. Otherwise moto gets "" (no sheet), and
            // a car with a blank reason becomes engine_unavailable, so every car verdict needs a
            // sheet.
            val reason = when {
                rBlocked -> "replicate_exhausted"
                !isCar -> ""
                g.reason.isNotBlank() && g.reason != "account_banned" -> g.reason
                else -> "engine_unavailable" // reason 为空或 account_banned
            }
            return GateVerdict(
                vehicle = if (isCar) "car" else "moto",
                reason = reason,
                charged = g.charged && g.enforced,
                held = g.held && !g.isCar,
                message = g.message,
                upgrade = g.upgrade,
                paid = g.paid,
                limitToday = g.limitToday,
                remainingToday = g.remainingToday,
                motoNeeded = g.motoNeeded || isCar,
                source = source,
                upgradeLabel = g.upgradeLabel.orEmpty().trim(),
                replicateBlocked = rBlocked,
                replicateLimit = g.replicate?.limit ?: 0,
            )
        }
    }
}
