/*
 * Turns a resolved StartFixState into the content of the 「我的位置」 row and can then overlay an alert.
 * of maps each state to a fixed subtitle and trailing slot, and returns null for Manual. alerted
 * then runs on a model that is already built. It changes only subtitle, trailing and the alerted
 * flag through copy, so title and isFact stay as of set them.
 */
package cn.galnevia.app.ui.map

/**
 * 「我的位置」行的展示模型:由 [StartFixState] 单射 + 提醒覆盖派生。
 * 由 [of] 映射、[alerted] 覆盖 —— 展示派生只吃 state,不触任何原始轴。
 * 轻推(图标/副文)由 [subtitle]+[trailing] 判别式隐含,不另设冗余标记。
 */
data class StartRowModel(
    val title: String = StartFixText.MY_LOCATION,
    /** 副文是否事实(已定位/大致/境外)。 */
    val isFact: Boolean,
    val subtitle: String,
    val trailing: Trailing,
    val alerted: Boolean = false,
) {
    /** 尾部槽位:互斥三态。 */
    sealed interface Trailing {
        data object Spinner : Trailing
        data object LocationIcon : Trailing
        /**
         * Reduced carries SETTINGS_APP, Stalled carries RETRY and NoPermissionAsked carries GRANT,
         * while Denied passes its own action through.
         */
        data class Action(val action: StartFixAction) : Trailing
    }

    companion object {
        /**
         * 单射派生:[StartFixState.Manual]→null;其余各态各给整行槽位。
         * 穷举无 else,新增状态编译期强制显式归类。
         */
        fun of(s: StartFixState): StartRowModel? = when (s) {
            is StartFixState.Manual -> null
            StartFixState.Locating -> StartRowModel(
                isFact = false, subtitle = StartFixText.LOCATING,
                trailing = Trailing.Spinner,
            )
            is StartFixState.Located -> StartRowModel(
                isFact = true, subtitle = s.place ?: StartFixText.LOCATED,
                trailing = Trailing.LocationIcon,
            )
            StartFixState.Abroad -> StartRowModel(
                isFact = true, subtitle = StartFixText.ABROAD,
                trailing = Trailing.LocationIcon,
            )
            StartFixState.Reduced -> StartRowModel(
                isFact = true, subtitle = StartFixText.REDUCED,
                trailing = Trailing.Action(StartFixAction.SETTINGS_APP),
            )
            StartFixState.NoPermissionAsked -> StartRowModel(
                isFact = false, subtitle = StartFixText.NEED_PERMISSION,
                trailing = Trailing.Action(StartFixAction.GRANT),
            )
            is StartFixState.Denied -> StartRowModel(
                isFact = false, subtitle = StartFixText.NEED_PERMISSION,
                trailing = Trailing.Action(s.action),
            )
            StartFixState.Stalled -> StartRowModel(
                isFact = false, subtitle = StartFixText.STALLED,
                trailing = Trailing.Action(StartFixAction.RETRY),
            )
        }
    }

    /**
     * 提醒覆盖:轻推→带动作鲜橙版。占位类(NEED_PERMISSION→GRANT/SETTINGS_APP、STALLED→RETRY)
     * 只按副文换为带动作提醒、保留原动作;境外起点(非手选)换为境外提醒副文 + 定位图标。
     * 优先级:境外起点(地点告警)> 权限/定位服务 > 卡住。
     */
    fun alerted(s: StartFixState, abroadFix: Boolean): StartRowModel = when {
        // This branch is checked first, so abroadFix outranks every other branch; for example,
        // Denied(SETTINGS_LOCATION) with abroadFix true shows LINE_ABROAD with LocationIcon, and
        // the action is dropped.
        abroadFix && s !is StartFixState.Manual -> copy(
            subtitle = StartFixText.LINE_ABROAD,
            trailing = Trailing.LocationIcon,
            alerted = true,
        )
        // The trailing action from of is kept, so a Denied(SETTINGS_LOCATION) row still offers
        // SETTINGS_LOCATION; only the subtitle changes.
        s == StartFixState.NoPermissionAsked || s is StartFixState.Denied -> copy(
            subtitle = StartFixText.LINE_NEED_PERMISSION,
            alerted = true,
        )
        // Stalled keeps its RETRY action. Located, Locating, Reduced, Abroad without abroadFix,
        // and Manual all reach else and come back unchanged.
        s == StartFixState.Stalled -> copy(
            subtitle = StartFixText.LINE_STALLED,
            alerted = true,
        )
        else -> this
    }
}
