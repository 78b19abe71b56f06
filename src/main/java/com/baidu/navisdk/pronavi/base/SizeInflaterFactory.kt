/*
 * Records which dimension attributes each inflated view declared, so those sizes can be re-applied
 * later for a given CornerStyle. Views are created through the factory, preferring constructors
 * that take a GuidePanelContext. Each created view may have its style attributes parsed, and
 * unless skipDimen is set, its padding, margin, size and text-size attributes are collected into a
 * DimenCommonView. These are kept in a concurrent map keyed by mKey. updateViewDimen,
 * updateViewTree and refreshAllDimen later look entries up and call updateDimen with
 * uiAdapterSize, and entries whose view reference has gone null are pruned.
 */
package com.baidu.navisdk.pronavi.base

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.baidu.navisdk.module.cloudconfig.CloudConfigManager
import com.baidu.navisdk.pronavi.ui.base.GuidePanelContext
import com.baidu.navisdk.ui.adapter.style.CornerStyle
import com.baidu.navisdk.ui.util.ViewUtils
import com.baidu.navisdk.util.common.LogUtil2
import com.baidu.navisdk.util.jar.style.BNInflaterFactory
import com.baidu.navisdk.util.jar.style.DimenAttr
import com.baidu.navisdk.util.jar.style.DimenCommonView
import java.lang.reflect.Constructor
import java.util.concurrent.ConcurrentHashMap

/**
 * 布局加载工厂
 * 解析视图上的尺寸属性并记录，适配尺寸变化时按记录更新视图尺寸
 */
internal class SizeInflaterFactory(
    private var uiContext: GuidePanelContext,
    private var uiAdapterSize: CornerStyle,
    private val skipDimen: Boolean //是否跳过dimen的处理
) : BNInflaterFactory() {
    //尺寸包裹
    private val dimenViews = ConcurrentHashMap<Int, DimenCommonView>()

    //当前是否为日间样式
    private var isDayStyle: Boolean = ViewUtils.isDayStyle()

    /**
     * Padding attributes go into four side slots, and the other listed dimension attributes go
     * into a shared list. A later padding attribute overwrites an earlier one in attribute order,
     * so paddingHorizon=8dp followed by paddingLeft=4dp gives left 4dp and right 8dp.
     */
    private fun parseSizeAttrs(parent: View?, context: Context, attrs: AttributeSet, view: View?) {
        // With no view there is nothing to attach the recorded sizes to, so parsing stops here.
        view ?: run {
            if (LogUtil2.PRO_NAV.isOpen()) {
                LogUtil2.PRO_NAV.log("BNInflaterFactoryForSize", "parseSizeAttrs fail view is null")
            }
            return
        }
        val res = context.resources
        var leftPadding: DimenAttr? = null
        var topPadding: DimenAttr? = null
        var rightPadding: DimenAttr? = null
        var bottomPadding: DimenAttr? = null
        var dimenPaddingAttrList: MutableList<DimenAttr>? = null
        for (i in 0 until attrs.attributeCount) {
            val attrName = attrs.getAttributeName(i)
            val attrValue = attrs.getAttributeValue(i)
            // Padding branches store their value in a side slot and yield null, so padding never
            // enters the list. Only the dimension branch yields a value to append.
            val attrDp = when (attrName) {
                "paddingLeft" -> {
                    leftPadding = DimenAttr.createDimenAttr(attrName, attrValue, res)
                    null
                }
                "paddingTop" -> {
                    topPadding = DimenAttr.createDimenAttr(attrName, attrValue, res)
                    null
                }
                "paddingBottom" -> {
                    bottomPadding = DimenAttr.createDimenAttr(attrName, attrValue, res)
                    null
                }
                "paddingRight" -> {
                    rightPadding = DimenAttr.createDimenAttr(attrName, attrValue, res)
                    null
                }
                "paddingHorizon" -> {
                    // Both horizontal sides share one DimenAttr instance rather than two separate
                    // ones. paddingVertical does the same for top and bottom.
                    leftPadding = DimenAttr.createDimenAttr(attrName, attrValue, res)
                    rightPadding = leftPadding
                    null
                }
                "paddingVertical" -> {
                    topPadding = DimenAttr.createDimenAttr(attrName, attrValue, res)
                    bottomPadding = topPadding
                    null
                }
                "paddingStart", "paddingEnd" -> {
                    val dimenAttr = DimenAttr.createDimenAttr(attrName, attrValue, res)
                    // Start and end are resolved to left or right once, from the layout direction
                    // the view has at inflation time. A later change of direction does not remap
                    // them.
                    val layoutDirection = ViewCompat.getLayoutDirection(view)
                    if (layoutDirection == ViewCompat.LAYOUT_DIRECTION_RTL) {
                        if (attrName == "paddingStart") rightPadding = dimenAttr else leftPadding = dimenAttr
                    } else {
                        if (attrName == "paddingStart") leftPadding = dimenAttr else rightPadding = dimenAttr
                    }
                    null
                }
                "layout_width", "layout_height",
                "layout_marginTop", "layout_marginBottom", "layout_marginLeft",
                "layout_marginRight", "layout_marginStart", "layout_marginEnd",
                "layout_marginVertical", "layout_marginHorizon",
                "textSize", "minWidth", "minHeight",
                "layout_goneMarginLeft", "layout_goneMarginRight", "layout_goneMarginStart",
                "layout_goneMarginEnd", "layout_goneMarginTop", "layout_goneMarginBottom" -> {
                    DimenAttr.createDimenAttr(attrName, attrValue, res)
                }
                else -> null
            }
            attrDp?.apply {
                // The list is allocated lazily, so views with no non-padding dimension attributes
                // keep it null.
                if (dimenPaddingAttrList == null) {
                    dimenPaddingAttrList = ArrayList()
                }
                dimenPaddingAttrList?.add(this)
            }
        }
        // A view is registered only if at least one padding side or list entry was found. Views
        // without such attributes are never tracked.
        if (leftPadding != null || topPadding != null || rightPadding != null || bottomPadding != null || dimenPaddingAttrList?.size?:0 > 0) {
            val view = DimenCommonView(view, dimenPaddingAttrList)
            view.setPaddingAttr(leftPadding, topPadding, rightPadding, bottomPadding)
            addDimenView(view)
        }
    }

    //递归更新视图树中所有视图的尺寸
    fun updateViewTree(view: View?, tag: String?) {
        // An empty map means nothing was recorded, so the tree walk is skipped entirely.
        if (dimenViews.isEmpty()) return
        view?.let {
            // Updates are depth-first, with each parent before its children, and every node
            // receives the same tag.
            updateViewDimen(it, tag)
            if (it is ViewGroup) {
                for (i in 0 until it.childCount) {
                    updateViewTree(it.getChildAt(i), tag)
                }
            }
        }
    }

    override fun createView(
        constructor: Constructor<out View>?,
        attrs: AttributeSet?,
        context: Context?
    ): View? {
        if (constructor == null) {
            return null
        }
        //第一个参数为GuidePanelContext的构造函数，用uiContext创建View
        val parameterTypes = constructor.parameterTypes
        // This pairs with getConstructor. A constructor whose first parameter is GuidePanelContext
        // is called with uiContext and attrs only, and the passed context is ignored.
        return if (parameterTypes.isNotEmpty() && parameterTypes[0] == GuidePanelContext::class.java) {
            constructor.newInstance(uiContext, attrs)
        } else {
            super.createView(constructor, attrs, context)
        }
    }

    override fun onCreateView(
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        // This overload has no parent, so it passes null to parseSizeAttrs.
        val view = handleCreateView(name, context, attrs)
        view?.let {
            // Style attribute parsing can be switched off by cloud config. Dimension parsing is
            // controlled separately by skipDimen.
            if(!CloudConfigManager.getInstance().config.disableStyleAttrParse) {
                parseAttrs(context, attrs, view)
            }
            if (!skipDimen) parseSizeAttrs(null, context, attrs, it)
        } ?: run {
            if (LogUtil2.PRO_NAV.isOpen()) {
                LogUtil2.PRO_NAV.log("BNInflaterFactoryForSize", "view is null name:$name")
            }
        }
        return view
    }

    override fun onCreateView(
        parent: View?,
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        // This is the same flow as the two-argument overload, but it passes the real parent
        // through.
        val view = handleCreateView(name, context, attrs)
        if (view == null) {
            if (LogUtil2.PRO_NAV.isOpen()) {
                LogUtil2.PRO_NAV.log("BNInflaterFactoryForSize", "view is null name:$name")
            }
        } else {
            if(!CloudConfigManager.getInstance().config.disableStyleAttrParse) {
                parseAttrs(context, attrs, view)
            }
            if (!skipDimen) parseSizeAttrs(parent, context, attrs, view)
        }
        return view
    }

    override fun getConstructor(c: Class<out View>): Constructor<out View> {
        return try {
            // The (GuidePanelContext, AttributeSet) constructor is tried first. Classes without it
            // fall back to the base class lookup.
            c.getConstructor(
                GuidePanelContext::class.java,
                AttributeSet::class.java
            )
        } catch (e: NoSuchMethodException) {
            super.getConstructor(c)
        }
    }

    override fun releaseNullStyle() {
        super.releaseNullStyle()
    }

    override fun updateStyle(isDayStyle: Boolean) {
        // Nothing happens unless the day/night flag actually changes, so repeated calls with the
        // same value cost nothing.
        if (isDayStyle == this.isDayStyle) return
        this.isDayStyle = isDayStyle
        handleUpdateStyle()
    }

    /**
     * 刷新所有已记录视图的尺寸，并移除已被回收的视图
     */
    fun refreshAllDimen() {
        if (dimenViews.isEmpty()) return
        // Removing through the iterator is supported by ConcurrentHashMap, so pruning while
        // iterating does not throw.
        val iterator = dimenViews.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val styleView = item.value
            val view = styleView?.mView?.get()
            // An entry whose view reference yields null is cleared and dropped. Every surviving
            // entry is re-sized.
            if (view == null) {
                styleView?.clear()
                iterator.remove()
            } else {
                updateViewDimen(view)
            }
        }
    }

    /*************** 尺寸相关方法  */
    @Synchronized
    private fun addDimenView(view: DimenCommonView) {
        // Writes are synchronized, and an entry with the same key replaces the earlier one.
        dimenViews[view.mKey] = view
    }

    fun updateViewDimen(view: View?, tag: String? = null) {
        if (view == null) {
            return
        }
        // The lookup key is the view's hashCode(), so an entry is found only if it was stored
        // under that same value.
        val viewHash = view.hashCode()
        val dimenView = dimenViews[viewHash]
        // When a tag is given, it overwrites mWidgetTag whether or not logging is on. The log only
        // reports a change of tag.
        tag?.let {
            if (LogUtil2.PRO_NAV.isOpen()) {
                if (dimenView?.mWidgetTag != it)
                    LogUtil2.PRO_NAV.log(
                        "BNInflaterFactoryForSize",
                        "updateViewDimen tag diff:" + dimenView?.mWidgetTag + " -> " + tag
                    )
            }
            dimenView?.mWidgetTag = tag
        }
        // A view with no recorded entry is silently skipped.
        dimenView?.updateDimen(uiAdapterSize)
    }


    /**
     * This does the same pruning as refreshAllDimen without re-sizing survivors, and it logs the
     * elapsed milliseconds.
     */
    fun releaseDimenNullStyle() {
        val start = SystemClock.elapsedRealtime()
        val iterator = dimenViews.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val styleView = item.value
            if (styleView?.mView?.get() == null) {
                styleView?.clear()
                iterator.remove()
            }
        }
        if (LogUtil2.PRO_NAV.isOpen()) {
            LogUtil2.PRO_NAV.e(
                "BNInflaterFactoryForSize",
                "releaseDimenNullStyle cost time:" + (SystemClock.elapsedRealtime() - start)
            )
        }
    }

    /**
     * The factory returns itself as its Factory2 implementation.
     */
    override fun getFactory2(): BNInflaterFactory = this

    companion object
}
