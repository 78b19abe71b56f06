// Stand-in for Baidu Navi SDK's com.baidu.navisdk.util.jar.style.BNInflaterFactory (not served): a LayoutInflater factory that builds views by reflection and remembers their day/night style attributes.
package com.baidu.navisdk.util.jar.style

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.lang.ref.WeakReference
import java.lang.reflect.Constructor

open class BNInflaterFactory : LayoutInflater.Factory2 {
    private class Styled(val view: WeakReference<View>, val attr: String, val resId: Int)

    private val styled = ArrayList<Styled>()
    private val constructors = HashMap<String, Constructor<out View>>()

    open fun createView(constructor: Constructor<out View>?, attrs: AttributeSet?, context: Context?): View? =
        constructor?.newInstance(context, attrs)

    open fun getConstructor(c: Class<out View>): Constructor<out View> =
        c.getConstructor(Context::class.java, AttributeSet::class.java)

    /** Builds the view named in the layout (android.widget / android.view for bare names); null when it cannot. */
    protected fun handleCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        val candidates = if (name.contains('.')) listOf(name) else listOf("android.widget.$name", "android.view.$name", "android.webkit.$name")
        for (n in candidates) {
            val ctor = constructors[n] ?: runCatching {
                @Suppress("UNCHECKED_CAST")
                getConstructor(Class.forName(n, false, context.classLoader) as Class<out View>)
            }.getOrNull()?.also { constructors[n] = it } ?: continue
            return runCatching { createView(ctor, attrs, context) }.getOrNull()
        }
        return null
    }

    /** Remembers the view's background, text colour and image resources so a style change sets them again. */
    protected fun parseAttrs(context: Context, attrs: AttributeSet, view: View) {
        for (i in 0 until attrs.attributeCount) {
            val name = attrs.getAttributeName(i)
            if (name != "background" && name != "textColor" && name != "src") continue
            val id = attrs.getAttributeResourceValue(i, 0)
            if (id != 0) styled.add(Styled(WeakReference(view), name, id))
        }
    }

    /** Sets the remembered style resources again. */
    protected fun handleUpdateStyle() {
        for (s in styled) {
            val v = s.view.get() ?: continue
            when (s.attr) {
                "background" -> v.setBackgroundResource(s.resId)
                "textColor" -> (v as? TextView)?.setTextColor(v.resources.getColorStateList(s.resId, null))
                "src" -> (v as? ImageView)?.setImageResource(s.resId)
            }
        }
    }

    open fun updateStyle(isDayStyle: Boolean) {
        handleUpdateStyle()
    }

    /** Drops the records of views that are gone. */
    open fun releaseNullStyle() {
        styled.removeAll { it.view.get() == null }
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        val v = handleCreateView(name, context, attrs) ?: return null
        parseAttrs(context, attrs, v)
        return v
    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? =
        onCreateView(name, context, attrs)

    open fun getFactory2(): BNInflaterFactory = this
}
