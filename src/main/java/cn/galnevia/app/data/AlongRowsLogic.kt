/*
 * Builds the along-route rows (weather plus either fuel or charge) from a load phase and response,
 * and decides whether the charge variant and the capsule switch apply. rows chooses its second row
 * kind from the charge argument and passes charge data through chargeContent. wantsCharge checks
 * the mutable debugCharge override first, then the remote switch and the first profile vehicle's
 * power kind. debugCharge is the only state, shared by every caller of this object.
 */
package cn.galnevia.app.data

/** 沿途天气 / 加油 / 充电行模型的纯逻辑:行构成、加载中、锁定、空内容跳过以及充电开关条件。 */
internal object AlongRowsLogic {

    /** 充电行空态文案。 */
    internal const val CHARGE_EMPTY_TEXT = "沿途暂无"

    /**
     * The when is exhaustive over Kind, so adding a kind will not compile until it gets a title
     * here.
     */
    fun title(k: AlongRowModel.Kind): String = when (k) {
        AlongRowModel.Kind.WEATHER -> "沿途天气"
        AlongRowModel.Kind.FUEL -> "沿途加油"
        AlongRowModel.Kind.CHARGE -> "沿途充电"
    }

    const val LOCKED_TEXT = "会员可看"
    internal const val CHARGE_TITLE = "沿途充电"
    internal const val FUEL_TITLE = "沿途加油"
    internal const val WEATHER_TITLE = "沿途天气"

    /** 调试覆盖:非 null 时 [wantsCharge] 直接返回该值;null 时按 RemoteConfig 与当前车型决定。 */
    internal var debugCharge: Boolean? = null

    /** 当前车是否电动。无主车型/详情时 false。 */
    fun currentVehicleIsElectric(): Boolean {
        // Only the first vehicle in the profile counts; an empty vehicle list also yields false.
        val vid = ProfileStore.profile.vehicles.firstOrNull()?.id ?: return false
        return VehicleDetailStore.get(vid)?.power == PowerKind.ELECTRIC
    }

    /** 是否显示充电行:优先用 [debugCharge],否则看 RemoteConfig 开关与当前车是否电动。 */
    fun wantsCharge(): Boolean {
        // A non-null override returns at once, even when it is false, so neither the remote switch
        // nor the vehicle is read.
        debugCharge?.let { return it }
        return wantsCharge(
            RemoteConfig.alongChargeEnabled,
            currentVehicleIsElectric()
        )
    }

    /** 充电沿途开关决策:开关打开且当前车为电动。 */
    fun wantsCharge(enabled: Boolean, electric: Boolean): Boolean =
        enabled && electric

    /** 加油/充电行且内容可见(Summary/Note)时才显示胶囊开关。 */
    fun showsCapsuleSwitch(r: AlongRowModel): Boolean =
        (r.kind == AlongRowModel.Kind.FUEL || r.kind == AlongRowModel.Kind.CHARGE) && (
            r.content is AlongRowModel.Content.Summary ||
                r.content is AlongRowModel.Content.Note)

    /**
     * 按加载阶段构造沿途行:未提供时为空;加载中/锁定时天气 + 加油(或充电)两行占位;
     * 失败时为空;加载完成后只保留有内容的行。
     */
    fun rows(phase: AlongPhase, offered: Boolean, charge: Boolean = false): List<AlongRowModel> {
        if (!offered) return emptyList()
        // The second row is charge or fuel, never both; for example, charge=true with Loading
        // gives [WEATHER Loading, CHARGE Loading].
        val third = if (charge) AlongRowModel.Kind.CHARGE else AlongRowModel.Kind.FUEL
        return when (phase) {
            AlongPhase.Loading -> listOf(
                AlongRowModel(AlongRowModel.Kind.WEATHER, AlongRowModel.Content.Loading),
                AlongRowModel(third, AlongRowModel.Content.Loading),
            )
            // A failed load shows no rows at all rather than an error row.
            AlongPhase.Failed -> emptyList()
            is AlongPhase.Loaded -> {
                val resp = phase.resp
                // A locked response shows two Locked placeholders whatever data it carries, using
                // the same two kinds as loading.
                if (resp.locked) listOf(
                    AlongRowModel(AlongRowModel.Kind.WEATHER, AlongRowModel.Content.Locked),
                    AlongRowModel(third, AlongRowModel.Content.Locked),
                ) else buildList {
                    // Weather with an empty summary is dropped, and a weather Summary always has
                    // its gap flag false.
                    val weather = resp.weather?.takeIf { it.summary.isNotEmpty() }
                    if (weather != null) add(
                        AlongRowModel(
                            AlongRowModel.Kind.WEATHER,
                            AlongRowModel.Content.Summary(weather.summary, false)
                        )
                    )
                    if (charge) {
                        // A null result skips the row; a missing charge section still yields a
                        // Note row, whereas missing fuel yields nothing.
                        val content = chargeContent(resp.charge)
                        if (content != null) add(
                            AlongRowModel(
                                AlongRowModel.Kind.CHARGE,
                                content
                            )
                        )
                    } else {
                        // The fuel Summary is flagged when gaps is non-empty.
                        val fuel = resp.fuel?.takeIf { it.summary.isNotEmpty() }
                        if (fuel != null) add(
                            AlongRowModel(
                                AlongRowModel.Kind.FUEL,
                                AlongRowModel.Content.Summary(fuel.summary, fuel.gaps.isNotEmpty())
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * 充电行内容:无数据时为空态说明;有站点但无摘要时不显示(null);
     * 其余为摘要,有缺口时标记。
     */
    fun chargeContent(c: AlongFuel?): AlongRowModel.Content? = when {
        // Null is checked first so that the later branches can read c's fields.
        c == null -> AlongRowModel.Content.Note(CHARGE_EMPTY_TEXT)
        // 既无站点也无缺口时只显示说明文字
        c.stations.isEmpty() && c.gaps.isEmpty() ->
            AlongRowModel.Content.Note(c.summary.ifEmpty { CHARGE_EMPTY_TEXT })
        // Example: stations empty, gaps non-empty and summary empty falls through to else and
        // gives Summary(CHARGE_EMPTY_TEXT, true).
        c.summary.isEmpty() && c.stations.isNotEmpty() -> null
        else -> AlongRowModel.Content.Summary(c.summary.ifEmpty { CHARGE_EMPTY_TEXT }, c.gaps.isNotEmpty())
    }
}
