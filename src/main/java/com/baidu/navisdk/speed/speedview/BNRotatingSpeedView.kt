/*
 * Displays a current speed as a number with a unit label, on a layout whose background and circle
 * background can be set. Two flags shape the rendering. mICar selects the layout id and the
 * number's font size, and mSupportNightMode decides whether colors and backgrounds go through
 * ViewUtils or are read straight from JarUtils resources. The child view fields are public and
 * start out null, and each method that uses one does nothing to it until it is assigned.
 */
package com.baidu.navisdk.speed.speedview

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.baidu.navisdk.embed.R
import com.baidu.navisdk.ui.util.ViewUtils
import com.baidu.navisdk.util.jar.JarUtils

/**
 * 时速大数字旋转组件View，共用nsdk_layout_rg_green_light_top_speed_part.xml & nsdk_layout_rg_icar_green_light_top_speed_part.xml
 */
class BNRotatingSpeedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                    defStyle: Int = 0) : ConstraintLayout(
    context, attrs, defStyle
) {
    /**
     * Read by getLayoutId and getSpeedTextSize, so setICar must be called before either of them
     * gives an iCar result.
     */
    private var mICar = false

    var mAttrs: AttributeSet? = null

    var mCircleBgView: View? = null

    var mOverSpeedAnimBgView: View? = null

    var mSpeedNumView: TextView? = null

    var mSpeedUnitView: TextView? = null

    /**
     * 是否支持夜间模式
     *
     * 默认为true(支持)
     */
    private var mSupportNightMode = true

    init {
        // Keeps the inflation attributes in a public field, because the constructor parameter
        // cannot be reached after init.
        mAttrs = attrs
    }

    fun setICar(isICar: Boolean) {
        mICar = isICar
    }

    fun setSupportNightMode(supportNightMode: Boolean) {
        mSupportNightMode = supportNightMode
    }

    /**
     * With night-mode support, ViewUtils applies the color id; otherwise the color is resolved
     * once from JarUtils resources and set directly.
     */
    private fun setCurSpeedColor(id: Int) {
        if (mSpeedNumView != null) {
            if (mSupportNightMode) {
                ViewUtils.setTextColor(mSpeedNumView, id)
            } else {
                mSpeedNumView?.setTextColor(JarUtils.getResources().getColor(id))
            }
        }
    }

    private fun setSpeedUnitColor(id: Int) {
        if (mSpeedUnitView != null) {
            if (mSupportNightMode) {
                ViewUtils.setTextColor(mSpeedUnitView, id)
            } else {
                mSpeedUnitView?.setTextColor(JarUtils.getResources().getColor(id))
            }
        }
    }

    open fun getLayoutId(): Int {
        return if (mICar) {
            R.layout.nsdk_layout_rg_icar_green_light_top_speed_part
        } else {
            R.layout.nsdk_layout_rg_green_light_top_speed_part
        }

    }

    /**
     * Id 0 means no background: ViewUtils clears it, and setBackgroundResource(0) also removes any
     * resource background.
     */
    fun setBg(bgId: Int) {
        if (bgId == 0) {
            ViewUtils.clearBackground(this)
            setBackgroundResource(bgId)
        } else {
            if (mSupportNightMode) {
                ViewUtils.setBackground(this, bgId)
            } else {
                background = JarUtils.getResources()
                    .getDrawable(bgId, null)
            }
        }
    }

    /**
     * Follows the same zero, night-mode and direct-resource rules as setBg, but only once
     * mCircleBgView is assigned.
     */
    fun setCircleBg(bgId: Int) {
        if (mCircleBgView != null) {
            if (bgId == 0) {
                ViewUtils.clearBackground(mCircleBgView)
                mCircleBgView?.setBackgroundResource(bgId)
            } else {
                if (mSupportNightMode) {
                    ViewUtils.setBackground(mCircleBgView, bgId)
                } else {
                    mCircleBgView?.background = JarUtils.getResources().getDrawable(bgId, null)
                }
            }
        }
    }

    /**
     * 用于更新时速，字体大小根据时速数字的位数决定
     * @param speed 当前速度
     * @param unit 速度单位
     */
    fun updateSpeed(speed: String, unit: String="km/h") {
        // 文本字间距，当显示为"--"时为0,否则为-0.05
        mSpeedNumView?.letterSpacing = if (speed == "--") 0f else -0.05f
        // Null child views are skipped, so calling this before the views are assigned changes
        // nothing.
        mSpeedNumView?.text = speed
        mSpeedUnitView?.text = unit

        // The dimension comes back in pixels, which is why COMPLEX_UNIT_PX is passed below.
        val size = getSpeedTextSize(speed)
        mSpeedNumView?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            size.toFloat()
        )
    }

    /**
     * 根据是否为iCar以及 [speed] 的长度，返回不同的字体大小
     */
    open fun getSpeedTextSize(speed: String): Int {
        // iCar uses one size for any length. Otherwise "120" (length 3) gets
        // nsdk_rg_new_speed_text_size, while "60" or "--" (length 2) gets navi_dimens_28dp.
        return if (mICar) {
            JarUtils.getResources().getDimensionPixelSize(
                R.dimen.nsdk_rg_icar_green_text_size
            )
        } else {
            // 三位及以上数字使用较小字号
            if (speed.length > 2) {
                JarUtils.getResources().getDimensionPixelSize(
                    R.dimen.nsdk_rg_new_speed_text_size
                )
            } else {
                JarUtils.getResources().getDimensionPixelSize(
                    R.dimen.navi_dimens_28dp
                )
            }
        }
    }

    fun setSpeed(speed: String) {
        // The unit label is always reset to the default "km/h".
        updateSpeed(speed)
    }
}
