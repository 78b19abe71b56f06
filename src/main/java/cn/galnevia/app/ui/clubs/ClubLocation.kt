/*
 * Returns the device's current latitude/longitude pair or null; a set debug point short-circuits
 * everything, otherwise permission is checked before one location request.
 */
package cn.galnevia.app.ui.clubs

import android.content.Context
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.ui.map.hasLocationPermission
import java.util.concurrent.CancellationException

/**
 * 「取当前坐标」统一入口。无权限 / 定位失败返回 null。
 */
internal object ClubLocation {

    /** 调试用固定点：设了就直接返回它，不做授权检查与定位。 */
    internal var debugFixed: Pair<Double, Double>? = null

    /**
     * 权限＋单次定位，拿不到（无权限 / 定位失败 / 异常）返回 null。
     */
    suspend fun current(ctx: Context): Pair<Double, Double>? {
        debugFixed?.let { return it }
        if (!hasLocationPermission(ctx)) return null
        // Cancellation is rethrown so the calling coroutine still stops; any other exception
        // becomes null.
        val p = try { LastFix.locateOnce(ctx) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
        return p?.let { it.lat to it.lon }
    }
}
