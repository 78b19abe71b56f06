/*
 * Turns rotation-vector sensor events into a true-north heading for the onHeading callback. start
 * registers at UI rate on the rotation-vector sensor, or the geomagnetic one when that is absent.
 * Each event becomes a rotation matrix, then an azimuth, then has the declination added; onFix
 * recalculates the declination from each location fix. Headings are pushed only on the first
 * reading or after a turn of at least FILTER_DEG, and stop unregisters and resets accuracy
 * logging.
 */
package cn.galnevia.app.ui.map

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import cn.galnevia.app.navi.NaviDebug
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * 软件罗盘：读旋转矢量传感器算出手机朝向，加磁偏角换算到真北；
 * 与上次推送的角差达到 [FILTER_DEG] 才回调 onHeading。
 */
class DeviceHeading(
    context: Context,
    private val onHeading: (Float) -> Unit,
) : SensorEventListener {

    companion object {
        /** 水平分量阈: 低于此值时方位角 atan2 不稳定, 不输出朝向。 */
        const val MIN_HORIZONTAL_X = 0.17f
        /** 与上次推送的角差小于此值则不推送。 */
        private const val FILTER_DEG = 3.0f
        /** 精度变化日志的最小间隔。 */
        private const val NOTE_MIN_INTERVAL_MS = 10_000L

        // === 纯函数 ===

        /** 由旋转矩阵算出手机上边所指的方位角 (0..360)；水平分量过小返回 NaN。 */
        fun facingAzimuthDeg(r: FloatArray): Float {
            // r[0] and r[3] are the east and north components of the device x axis, and their
            // length shrinks toward zero as that axis tips toward vertical.
            if (hypot(r[0].toDouble(), r[3].toDouble()).toFloat() < MIN_HORIZONTAL_X) return Float.NaN
            // The double modulo folds atan2's -180..180 into 0..360, so -90 becomes (-90 + 360) %
            // 360 = 270.
            return (((Math.toDegrees(atan2(-r[3].toDouble(), r[0].toDouble())).toFloat()) % 360f) + 360f) % 360f
        }

        /**
         * Smallest angle between a and b, in 0..180: a=350, b=10 gives |((340+540)%360)-180| =
         * |160-180| = 20.
         */
        private fun angleDelta(a: Float, b: Float): Float = abs(((a - b + 540f) % 360f) - 180f)
    }

    /**
     * A null here leaves sensor null, so available is false and start returns without registering.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val sensor: Sensor? = sensorManager?.let {
        it.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: it.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
    }

    private val rotationMatrix = FloatArray(9)
    private var lastPushed = Float.NaN   // NaN = 尚未推送
    @Volatile private var declination = 0f   // 磁偏角, 由 onFix 更新
    /**
     * Int.MIN_VALUE matches no accuracy, so the next report is not dropped as a repeat.
     */
    private var lastNotedAccuracy = Int.MIN_VALUE
    private var lastNoteAtMs = 0L

    var started = false
        private set

    /** 有旋转矢量传感器即可用。 */
    val available: Boolean get() = sensor != null

    fun start() {
        val sm = sensorManager ?: return
        val s = sensor ?: return
        if (started) return
        // A failed registration leaves started false, so a later start tries again.
        started = sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        if (!started) return
        sensorManager?.unregisterListener(this)
        started = false
        lastNotedAccuracy = Int.MIN_VALUE   // 重新启动后再次记录精度
    }

    /** 每次定位更新磁偏角。 */
    fun onFix(lat: Double, lon: Double, altitudeM: Double) {
        // Written here and read in onSensorChanged, which is why the field is Volatile.
        declination = GeomagneticField(
            lat.toFloat(), lon.toFloat(), altitudeM.toFloat(), System.currentTimeMillis()
        ).declination
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Ignores events whose sensor type differs from the chosen sensor.
        if (event == null || event.sensor?.type != sensor?.type) return
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        val facing = facingAzimuthDeg(rotationMatrix)
        if (facing.isNaN()) return
        // Declination is east-positive, so adding it turns magnetic into true north; the wrap then
        // turns 355+10 into 5.
        val trueDeg = ((facing + declination) % 360f + 360f) % 360f

        // 首次或角度变化足够大时才推送
        if (lastPushed.isNaN() || !(angleDelta(trueDeg, lastPushed) < FILTER_DEG)) {
            // Reached on the first reading or a turn of at least FILTER_DEG: from 10, a new 12
            // (delta 2) is dropped, while 13 is pushed and becomes the new base.
            lastPushed = trueDeg
            onHeading(trueDeg)
        }
    }

    /** 精度变化时记一行日志：同一精度不重复，且按 NOTE_MIN_INTERVAL_MS 节流。 */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if (sensor?.type != this.sensor?.type) return
        val now = SystemClock.elapsedRealtime()
        // Drops a repeat of the last logged accuracy, and any change within NOTE_MIN_INTERVAL_MS
        // of the last note; lastNoteAtMs 0 means nothing has been logged yet.
        if (accuracy == lastNotedAccuracy || (lastNoteAtMs != 0L && now - lastNoteAtMs < NOTE_MIN_INTERVAL_MS)) return
        lastNotedAccuracy = accuracy
        lastNoteAtMs = now
        NaviDebug.note("locate heading ${if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) "unreliable(照转)" else "ok"} acc=$accuracy")
    }
}
