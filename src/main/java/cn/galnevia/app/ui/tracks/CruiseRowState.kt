/*
 * Converts a cruise status DTO into row display state, replacing blank texts with fixed defaults
 * and deriving lock and switch state.
 */
package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.CruiseStatusDto

/** 巡航条目的显示状态：标题/标签/说明/备注 + 开关状态。
 *
 * 名额已满(seat=="full")或不可用(!available)时 locked，并显示备注；
 * 锁定时开关仅在已开启的情况下可操作。 */
data class CruiseRowState(
    val title: String, val tag: String, val subtitle: String,
    val note: String?, val checked: Boolean, val locked: Boolean, val busy: Boolean,
) {
    /**
     * A locked row can still be switched off while checked, but never on; busy disables it either
     * way.
     */
    val switchEnabled get() = !busy && (!locked || checked)
    companion object {
        fun of(st: CruiseStatusDto?, busy: Boolean): CruiseRowState? {
            if (st == null || !st.show) return null
            val locked = st.seat == "full" || !st.available
            return CruiseRowState(
                title = st.row.title.ifBlank { "前方路况" },
                tag = st.row.tag.ifBlank { "年费 / 终身会员特权" },
                subtitle = st.row.subtitle.ifBlank { "红绿灯读秒 · 限速 · 急弯陡坡提醒" },
                note = if (locked) st.row.note.ifBlank {
                    // When both apply, unavailability takes precedence over a full seat for the
                    // fallback note.
                    if (!st.available) "暂不可用" else "本期名额已满"
                } else null,
                checked = st.enabled, locked = locked, busy = busy)
        }
    }
}
