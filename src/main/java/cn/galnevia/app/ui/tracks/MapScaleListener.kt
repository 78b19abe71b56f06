package cn.galnevia.app.ui.tracks

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatus

/**
 * 把百度地图的 MapStatus 变更转发到 [CameraEvents] 回调，
 * 并在变更过程中刷新 [MapScaleState] 的比例尺。
 */
internal class MapScaleListener(
    private val events: CameraEvents?,
    private val state: MapScaleState
) : BaiduMap.OnMapStatusChangeListener {
    /**
     * Only the reason is forwarded; nothing is sent when no events are attached.
     */
    override fun onMapStatusChangeStart(status: MapStatus, reason: Int) {
        events?.onStart?.invoke(reason)
    }

    // 不带 reason 的 Start 回调不做处理
    override fun onMapStatusChangeStart(status: MapStatus) = Unit

    override fun onMapStatusChange(status: MapStatus) {
        // 拖动 / 缩放过程中只刷新比例尺
        state.read()
    }

    override fun onMapStatusChangeFinish(status: MapStatus) {
        // The at-rest scale is read even without events, so the state still updates.
        val atRest = state.readAtRest()
        events?.onFinish?.invoke(atRest)
    }
}
