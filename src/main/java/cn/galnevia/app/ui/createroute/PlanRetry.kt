package cn.galnevia.app.ui.createroute

/**
 * Build → failure → re-plan: one-tap recovery buttons for the plan-failure dialog, selected
 * from context (mode + waypoints + scale + vibe + direction) and applied by mutating the VM
 * before re-firing the plan. Quota-costing options make the dialog show a note that a plan
 * attempt consumes 1 quota.
 */
object PlanRetry {
    /** At most this many recovery buttons. */
    const val MAX = 3

    /** The neighbouring scale to offer as a retry for the current one. */
    fun adjacentScale(s: RegionScale): RegionScale = when (s) {
        // Smaller scales step up one size; day steps back to half and epic to day, so epic is
        // never offered.
        RegionScale.stroll -> RegionScale.suburb
        RegionScale.suburb -> RegionScale.half
        RegionScale.half -> RegionScale.day
        RegionScale.day -> RegionScale.half
        RegionScale.epic -> RegionScale.day
    }

    /** Pick + order the recovery buttons (≤[MAX]) for the current context. */
    fun pick(
        mode: CreateMode,
        hasWaypoints: Boolean,
        scale: RegionScale,
        vibe: AIVibe?,
        direction: String?,
    ): List<RetryOption> = buildList {
        // The order of adds is the button order, and take(MAX) keeps the first three. Custom mode
        // with waypoints gives only HandBuilt; by-region gives at most Scale, Casual and
        // NoDirection.
        if (mode == CreateMode.custom && hasWaypoints) add(RetryOption.HandBuilt)
        if (mode == CreateMode.byRegion) add(RetryOption.Scale(adjacentScale(scale)))
        // Skipped when no vibe is set or it is already casual, since applying it would change
        // nothing.
        if (mode == CreateMode.byRegion && vibe != null && vibe != AIVibe.casual) add(RetryOption.Casual)
        if (mode == CreateMode.byRegion && direction != null) add(RetryOption.NoDirection)
    }.take(MAX)

    /** Note telling the user a re-plan uses 1 quota; null when no option costs quota. */
    fun costNote(options: List<RetryOption>): String? =
        "重新规划将使用 1 次规划次数。".takeIf { options.any { it.costsQuota } }

    /** Mutate the VM so the re-issued plan reads the new brief; screen calls `plan()` after. */
    fun apply(option: RetryOption, vm: CreateRouteViewModel) {
        when (option) {
            RetryOption.HandBuilt -> vm.roadPref = RouteGenRoadPref.any
            is RetryOption.Scale -> vm.regionScale = option.to
            RetryOption.Casual -> vm.loopTheme = AIVibe.casual
            RetryOption.NoDirection -> Unit
        }
    }
}
