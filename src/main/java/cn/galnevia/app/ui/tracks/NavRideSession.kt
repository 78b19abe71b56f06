/*
 * Holds one navigation ride's result for the whole process. begin replaces all three fields and
 * end resets them. active is true while either a capture or a saved track is held.
 */
package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackPoint

/**
 * 当前导航骑的结果暂存：未持久的采样（[capture]），或已落库的轨（[savedTrack]）及其点（[savedPoints]）。
 * [begin] 写入，[end] 清空。
 */
object NavRideSession {
    @Volatile var capture: NavRideCapture? = null
        private set

    /** 已落库的导航轨。 */
    @Volatile var savedTrack: RecordedTrack? = null
        private set

    /** [savedTrack] 的点快照。 */
    @Volatile var savedPoints: List<TrackPoint> = emptyList()
        private set

    /** 记下一次会话的结果：采样（可空）+ 已落库轨（可空）+ 其点。 */
    fun begin(capture: NavRideCapture?, savedTrack: RecordedTrack?, savedPoints: List<TrackPoint>) {
        this.capture = capture
        this.savedTrack = savedTrack
        this.savedPoints = savedPoints
    }

    /** 丢弃暂存的结果。 */
    fun end() { capture = null; savedTrack = null; savedPoints = emptyList() }

    /**
     * savedPoints does not count here, so a session with only points stays inactive.
     */
    val active: Boolean get() = capture != null || savedTrack != null
}
