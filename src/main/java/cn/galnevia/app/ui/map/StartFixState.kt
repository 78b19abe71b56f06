package cn.galnevia.app.ui.map

import cn.galnevia.app.data.ChinaBBox
import cn.galnevia.app.data.PlaceFormatter
import cn.galnevia.app.data.RegeoPlace

/**
 * 起点精灵的展示状态。分为两半:
 *  - Manual:手选一旦存在即 preempt 所有信号,
 *  - 自动链按优先级推导(权限 → 服务开关 → 取定位 → 精度 → 境内 → 取地名),`resolve` 是唯一出口。
 * 只携带渲染所需的事实字段,不含 UI 资源(图标/颜色等按需推导,不污染纯状态)。
 * 把"判定该显示哪种状态"与"渲染"拆开,使深层判定可纯函数单测。
 */
sealed interface StartFixState {
    /** 手选兜底替换一切;携带已设起点的展示名。 */
    data class Manual(val name: String) : StartFixState

    /** 权限 None(全无 + 未曾问过):真正首问,行上给 GRANT。 */
    data object NoPermissionAsked : StartFixState

    /** 权限受阻:None(拒过/永久拒)→ SETTINGS_APP;系统定位关 → SETTINGS_LOCATION。 */
    data class Denied(val action: StartFixAction) : StartFixState

    /** 正在取定位(尚无定位且未判定滞留)。 */
    data object Locating : StartFixState

    /**
     * 定位长时间未取到(服务开着、尚无定位、且调用方判定已滞留)。
     * 转 STALLED 让行给出动作提醒。
     */
    data object Stalled : StartFixState

    /** 仅粗略精度(`REDUCED`)。 */
    data object Reduced : StartFixState

    /** 精确但点在中国包络外。 */
    data object Abroad : StartFixState

    /** 已定位;[place] 为由 [PlaceFormatter] 按档截断好的拼接字串,未取到名时为 null。 */
    data class Located(val place: String?) : StartFixState

    companion object {
        /**
         * 唯一出口:由原始输入推导 [StartFixState],纯函数。
         * [stalled] 由调用方按滞留条件外部算好传入(纯函数不持时钟);
         * 尚无定位且为 true 时转 [Stalled]。
         */
        fun resolve(
            manualName: String?,
            perm: PermSnapshot,
            fix: StartFixSample?,
            stalled: Boolean,
            place: RegeoPlace?,
        ): StartFixState {
            // A manual pick is checked first, so it shows even with permission missing, location
            // off or no fix yet.
            if (manualName != null) return Manual(manualName)
            if (!perm.any) {
                // 全无:从未问过系统定位才给首问(GRANT);问过则只给 SETTINGS_APP。
                return if (!perm.asked) NoPermissionAsked else Denied(StartFixAction.SETTINGS_APP)
            }
            if (!perm.serviceOn) return Denied(StartFixAction.SETTINGS_LOCATION)
            // Checked before precision: a COARSE-only grant with no fix yet shows Locating or
            // Stalled, not Reduced.
            if (fix == null) {
                // 尚无首个定位:按调用方给的滞留标志区分 Stalled / Locating。
                return if (stalled) Stalled else Locating
            }
            if (!perm.fine) return Reduced   // 仅授了 COARSE,展示"大致位置"
            // Reached only with fine permission, so a coarse fix outside the box shows Reduced,
            // never Abroad.
            if (!ChinaBBox.contains(fix.lat, fix.lon)) return Abroad
            val tier = PlaceFormatter.tier(fix.lat, fix.lon, fix.radiusM, live = fix.live, reduced = false)
            // Either a null tier or a missing place gives Located(null), which the row shows as
            // the generic located text.
            val name = if (tier != null && place != null) PlaceFormatter.format(place, tier) else null
            return Located(name)
        }
    }
}
