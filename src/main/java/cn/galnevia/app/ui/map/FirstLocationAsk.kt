/*
 * Decides whether to open the first-run location prompt automatically, keeping a shown flag in the
 * private galnevia preferences.
 */
package cn.galnevia.app.ui.map

import android.content.Context

/** 首次定位权限问询：未展示过、没有定位权限、也没请求过定位权限时才自动问一次；
 *  展示后由 [markShown] 记下，不再自动问。 */
internal object FirstLocationAsk {
    private const val KEY_SHOWN = "wt_first_run_perms_shown"

    /**
     * All three checks must pass, so the stored flag alone blocks the prompt, even if permission
     * is later missing.
     */
    fun shouldAutoAsk(ctx: Context): Boolean =
        !shown(ctx) && !hasLocationPermission(ctx) && !locPermAsked(ctx)

    fun markShown(ctx: Context) {
        // apply writes to disk asynchronously, but an immediate read already sees true.
        ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOWN, true).apply()
    }

    private fun shown(ctx: Context): Boolean =
        ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE).getBoolean(KEY_SHOWN, false)
}
