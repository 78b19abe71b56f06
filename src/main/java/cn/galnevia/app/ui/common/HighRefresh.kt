package cn.galnevia.app.ui.common

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Window
import android.view.WindowManager

/**
 * High-refresh toggle. Some panels advertise 90/120Hz via multiple modes — pick the highest
 * refresh-rate mode at the same width×height, and only raise when it beats the baseline.
 * Default off.
 */
object HighRefresh {
    private const val KEY = "wt_high_refresh"
    /**
     * Stays null until init runs. Until then the getter reads false and the setter silently does
     * nothing.
     */
    private var prefs: SharedPreferences? = null

    /** Binds the preferences store; call once before reading or writing [enabled]. */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
    }

    /** Whether the user has opted into high-refresh mode. */
    var enabled: Boolean
        get() = prefs?.getBoolean(KEY, false) ?: false
        set(v) {
            prefs?.edit()?.putBoolean(KEY, v)?.apply()
        }

    /** Pure snapshot of the relevant fields the picker reads. */
    data class ModeSpec(val id: Int, val width: Int, val height: Int, val refreshRate: Float)

    /**
     * Only modes strictly above this count as a raise. A 60 Hz panel reporting 60.0 stays on
     * auto-select; 90 or 120 qualifies.
     */
    const val BASELINE_HZ = 61f

    /**
     * Selects the highest-refresh mode matching [current]'s resolution, preferring [current]
     * itself when it already has that rate. Returns null if no mode matches the resolution.
     *
     * Pure function — operates on the immutable ModeSpec snapshot, no Android Display.Mode
     * objects. [apply] builds the snapshot from a Window.
     */
    fun pick(current: ModeSpec, modes: List<ModeSpec>): ModeSpec? {
        // Matching physical width and height means raising the refresh rate never changes the
        // resolution.
        val sameRes = modes.filter { it.width == current.width && it.height == current.height }
        val top = sameRes.maxOfOrNull { it.refreshRate } ?: return null
        val best = sameRes.filter { it.refreshRate == top }
        // On a tie, keep the current mode to avoid a needless switch. If ids 1 and 3 both run at
        // 120 Hz and current is 1, pick 1.
        return best.firstOrNull { it.id == current.id } ?: best.first()
    }

    /** True when the panel can offer anything better than the baseline. */
    fun canRaise(current: ModeSpec, modes: List<ModeSpec>): Boolean {
        // No matching resolution reads as 0 Hz, which never beats the baseline.
        val top = pick(current, modes)?.refreshRate ?: 0f
        return top > BASELINE_HZ
    }

    /** Raw mode id to request, or 0 (auto-select) when high-refresh is off / unavailable. */
    fun targetModeId(enabled: Boolean, current: ModeSpec?, modes: List<ModeSpec>): Int =
        if (enabled && current != null && canRaise(current, modes)) pick(current, modes)?.id ?: 0
        else 0

    /** Whether the window's display offers a mode above the baseline. */
    fun available(window: Window?): Boolean {
        val snap = snapshot(window) ?: return false
        return canRaise(snap.first, snap.second)
    }

    /**
     * Reads the window's current display + its supported modes and sets
     * LayoutParams.preferredDisplayModeId accordingly. 0 reverts to the system default.
     */
    fun apply(window: Window?) {
        window ?: return
        val snap = snapshot(window)
        // A missing snapshot yields target 0, which hands mode choice back to the system.
        val target = targetModeId(enabled, snap?.first, snap?.second ?: emptyList())
        val lp = window.attributes
        // Write only on change. Applying a mode fires onDisplayChanged, which calls apply again;
        // this guard ends that round trip.
        if (lp.preferredDisplayModeId != target) {
            lp.preferredDisplayModeId = target
            window.attributes = lp
        }
    }

    /**
     * Re-applies the preferred mode whenever a display is added, removed, or changed.
     *
     * Returns an unregister thunk; call it from the scope that called [watch].
     */
    fun watch(activity: Activity, window: Window?): () -> Unit {
        val dm = activity.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return {}
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) { HighRefresh.apply(window) }
            override fun onDisplayChanged(displayId: Int) { HighRefresh.apply(window) }
            override fun onDisplayRemoved(displayId: Int) { HighRefresh.apply(window) }
        }
        // A null handler delivers callbacks on the calling thread's looper.
        dm.registerDisplayListener(listener, null)
        return { dm.unregisterDisplayListener(listener) }
    }

    private fun snapshot(window: Window?): Pair<ModeSpec, List<ModeSpec>>? {
        window ?: return null
        // decorView.display is null until the view is attached, so fall back to the default
        // display.
        val display = window.decorView.display ?: window.windowManager?.defaultDisplay ?: return null
        @Suppress("DEPRECATION")
        val cur = display.mode ?: return null
        @Suppress("DEPRECATION")
        val supported = display.supportedModes ?: return null
        return toSpec(cur) to supported.map(::toSpec)
    }

    private fun toSpec(mode: Display.Mode): ModeSpec =
        ModeSpec(mode.modeId, mode.physicalWidth, mode.physicalHeight, mode.refreshRate)
}
