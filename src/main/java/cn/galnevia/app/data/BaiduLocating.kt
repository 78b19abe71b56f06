package cn.galnevia.app.data

import com.baidu.location.LocationClientOption

/**
 * 百度定位 client option 的纯拼装, 提出来便于单元测试直接读字段.
 */
object BaiduLocating {
    /**
     * 追踪 option 拼装: bd09ll 坐标, 开 GPS, 高精度模式, 不要反向地址.
     *
     * @param scanSpanMs 定位间隔 (ms).
     * @param needAltitude 是否需要海拔.
     */
    fun trackingOption(scanSpanMs: Int, needAltitude: Boolean): LocationClientOption =
        LocationClientOption().apply {
            // Points come back in Baidu bd09ll coordinates, not WGS-84 or GCJ-02.
            coorType = "bd09ll"
            setScanSpan(scanSpanMs)
            setOpenGps(true)
            locationMode = LocationClientOption.LocationMode.Hight_Accuracy
            setIsNeedAltitude(needAltitude)
            setIsNeedAddress(false)       // 只画轨迹, 不走百度反向地址
            setIgnoreKillProcess(true)
        }
}
