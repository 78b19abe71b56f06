/*
 * Turns the pressure sensor into altitude readings: start finds the sensor service and default
 * pressure sensor, registers a listener at about one sample per second, and keeps manager and
 * listener only once registration succeeds. Stop unregisters and clears both.
 */
package cn.galnevia.app.ui.tracks

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * 真实气压高度计：
 * - 用系统 [Sensor.TYPE_PRESSURE]（无需权限）；没有气压计 / 注册失败 → 返回 false；
 * - 非正的读数被忽略，其余每次读数换算成高度后经 [onReading] 上抛。
 * 采样间隔 1 秒。
 */
internal class SystemRideAltimeter : RideAltimeter {
    private var sensorManager: SensorManager? = null
    private var listener: SensorEventListener? = null

    override fun start(ctx: Context, onReading: (Double) -> Unit): Boolean {
        val mgr = ctx.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            ?: return false
        val sensor = mgr.getDefaultSensor(Sensor.TYPE_PRESSURE) ?: return false
        val l = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // An empty or non-positive value returns early, so the callback never receives a
                // reading from zero or negative pressure.
                val hPa = e.values.firstOrNull()?.takeIf { it > 0f } ?: return
                // 按标准大气压把气压（hPa）换算成高度（m）
                val alt = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, hPa).toDouble()
                onReading(alt)
            }
            override fun onAccuracyChanged(s: Sensor, accuracy: Int) { /* 不重要 */ }
        }
        // 采样间隔以微秒给出：1 秒
        val registered = mgr.registerListener(l, sensor, 1_000_000)
        // On failure nothing is stored, so stop has no listener to unregister.
        if (!registered) return false
        sensorManager = mgr
        listener = l
        return true
    }

    override fun stop() {
        val l = listener
        val m = sensorManager
        if (l != null && m != null) m.unregisterListener(l)
        listener = null
        sensorManager = null
    }
}
