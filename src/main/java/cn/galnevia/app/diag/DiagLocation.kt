package cn.galnevia.app.diag

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

object DiagLocation {
    // Cost-free location health: permission level + system location service only — never requests an
    // update. A dead/denied location reads as a persistent diagnostic state, surfaced from launch.
    // The permission state is mapped onto the ledger reason space:
    //   no permission, never asked            -> null (not evaluated)
    //   approximate only                      -> APPROXIMATE
    //   denied + service on                   -> DENIED
    //   any permission + service off          -> SERVICE_OFF
    // Approximate/denied are STATE records (re-checked at launch), not 30s no-fix failures.
    private const val ASKED = "wt_diag_loc_asked"
    private val gate = DiagNoFixGate()
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val expire = Runnable {
        if (gate.expire(CrashHandler.foreground)) Diag.failOncePerLaunch(DiagStage.LOCATION, DiagReason.NO_FIX)
    }

    /** Pure permission+service -> reason split (null=pending, healthy, or not applicable). */
    fun classify(fine: Boolean, coarse: Boolean, asked: Boolean, serviceOn: Boolean): DiagReason? = when {
        // Fine wins over coarse, so a fine grant, even alongside coarse, is healthy while the
        // service is on.
        fine -> if (serviceOn) null else DiagReason.SERVICE_OFF
        coarse -> if (serviceOn) DiagReason.APPROXIMATE else DiagReason.SERVICE_OFF
        // Checked before the service state, so a user never asked reports nothing even with
        // location switched off.
        !asked -> null
        serviceOn -> DiagReason.DENIED
        else -> DiagReason.SERVICE_OFF
    }

    private fun serviceOn(ctx: Context): Boolean = try {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Below API 28 there is no single switch; either the GPS or the network provider counts as
        // on.
        if (Build.VERSION.SDK_INT >= 28) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (t: Throwable) { true } // unknown -> treat as on (never flag switched-off on an error)

    private fun evaluate(ctx: Context, asked: Boolean) {
        val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // A null classification records nothing for this launch.
        val reason = classify(fine, coarse, asked, serviceOn(ctx)) ?: return
        Diag.failOncePerLaunch(DiagStage.LOCATION, reason) // once per launch; re-evaluated next launch
    }

    /** Call after a permission request. Sets the asked flag, then re-evaluates now. */
    fun afterRequest(ctx: Context) {
        val app = ctx.applicationContext
        // apply() writes asynchronously, so asked is passed directly rather than read back from
        // preferences.
        app.getSharedPreferences("galnevia", Context.MODE_PRIVATE).edit().putBoolean(ASKED, true).apply()
        evaluate(app, asked = true)
    }

    fun launchCheck(ctx: Context) {
        val app = ctx.applicationContext
        evaluate(app, app.getSharedPreferences("galnevia", Context.MODE_PRIVATE).getBoolean(ASKED, false))
    }

    /** A current-fix request went out. Arm the 30s window. */
    fun requested() {
        // The same Runnable instance is posted here and removed in fixArrived, so removeCallbacks
        // cancels exactly this timer.
        if (gate.request()) main.postDelayed(expire, 30_000)
    }

    /** A fix arrived. Disarm the no-fix timer. */
    fun fixArrived() {
        if (gate.fix()) main.removeCallbacks(expire)
    }
}
