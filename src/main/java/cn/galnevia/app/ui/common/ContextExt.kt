package cn.galnevia.app.ui.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * False both when no Activity wraps this context and when the Activity is not changing
 * configuration.
 */
fun Context.isChangingConfigs(): Boolean = findActivity()?.isChangingConfigurations == true

/** Walks the [ContextWrapper] chain until it reaches an [Activity]. */
tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
