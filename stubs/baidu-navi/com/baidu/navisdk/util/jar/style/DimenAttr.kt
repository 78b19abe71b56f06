// Stand-in for Baidu Navi SDK's com.baidu.navisdk.util.jar.style.DimenAttr (not served): one size attribute of an inflated view, as a dimension resource or a fixed value.
package com.baidu.navisdk.util.jar.style

import android.content.res.Resources
import android.util.TypedValue

class DimenAttr private constructor(val name: String, private val resId: Int, private val fixedPx: Float) {

    /** The size in pixels now: the resource read again, or the fixed value. */
    fun px(res: Resources): Float = if (resId != 0) res.getDimension(resId) else fixedPx

    companion object {
        private val UNITS = mapOf(
            "dp" to TypedValue.COMPLEX_UNIT_DIP, "dip" to TypedValue.COMPLEX_UNIT_DIP,
            "sp" to TypedValue.COMPLEX_UNIT_SP, "px" to TypedValue.COMPLEX_UNIT_PX,
        )

        /** From an attribute value like "@2131165200" or "12dp"; null for anything else (match_parent, wrap_content, …). */
        @JvmStatic
        fun createDimenAttr(name: String, value: String?, res: Resources): DimenAttr? {
            val v = value?.trim() ?: return null
            if (v.startsWith("@")) {
                val id = v.substring(1).toIntOrNull() ?: return null
                return if (id != 0 && res.getResourceTypeName(id) == "dimen") DimenAttr(name, id, 0f) else null
            }
            val unit = UNITS.entries.firstOrNull { v.endsWith(it.key) } ?: return null
            val n = v.removeSuffix(unit.key).toFloatOrNull() ?: return null
            return DimenAttr(name, 0, TypedValue.applyDimension(unit.value, n, res.displayMetrics))
        }
    }
}
