/*
 * Splits routes into sections, one per run of consecutive equal tiers, each titled from the local
 * tiers list. Without layering or local data, it returns one untitled section.
 */
package cn.galnevia.app.ui.discover

import cn.galnevia.app.data.DiscoverLocal
import cn.galnevia.app.data.RouteSummary

/** 把结果按连续的 tier 切成有序小节。分区仅当 [layered]=true 且手册存在；
 *  否则整体为一节。title 从手册 tiers 映射（tier 不在手册则无标题）。 */
object DiscoverSections {
    fun build(items: List<RouteSummary>, local: DiscoverLocal?, layered: Boolean): List<DiscoverSection> {
        if (!layered || local == null) return listOf(DiscoverSection(0, null, items))
        val out = mutableListOf<DiscoverSection>()
        var buf = mutableListOf<RouteSummary>()
        var cur: Int? = null
        fun flush() {
            if (buf.isEmpty()) return
            val title = cur?.let { t -> local.tiers.firstOrNull { it.tier == t }?.title }
            out += DiscoverSection(out.size, title, buf)
            buf = mutableListOf()
        }
        for (r in items) {
            // Sections follow runs rather than tier groups: tiers 1,1,2,1 give three sections with
            // ids 0,1,2. An empty items list gives no sections.
            if (r.tier != cur) { flush(); cur = r.tier }
            buf += r
        }
        flush()
        return out
    }
}
