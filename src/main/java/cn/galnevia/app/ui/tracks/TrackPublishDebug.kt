package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.AnalyzeTrackResult
import cn.galnevia.app.ui.common.ErrorKind

/** 发布轨迹的调试桩：提供可注入的错误类型和固定的分析结果。 */
object TrackPublishDebug {
    /** 调试用的错误类型桩。 */
    var stubKind: ErrorKind? = null

    /** 返回固定的分析结果，summary 末尾附带本地标题。 */
    fun cannedResult(localTitle: String): AnalyzeTrackResult =
        AnalyzeTrackResult(
            "青山湖北岸环线",
            "临安区青山湖街道",
            "临安区太湖源镇",
            listOf("风景", "弯道"),
            "medium",
            "沿青山湖北岸一路向西,连续中低速弯,湖面视野开阔;后半段爬升明显。" +
                "(调试罐头:$localTitle)"
        )
}
