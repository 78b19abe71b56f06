package cn.galnevia.app.ui.offroad

/**
 * The failures the import sheet can present. [title] is the headline and
 * [detail] the second line, which may be empty.
 */
enum class GpxImportError(val title: String, val detail: String) {
    NOT_GPX("无法读取这个文件", "请确认是 GPX 格式"),
    TOO_LARGE("文件超过 20 MB", "无法导入"),
    /**
     * Detail is empty, so [message] is the title alone with no trailing comma.
     */
    OUT_OF_SERVICE("这条轨迹不在服务范围内", ""),
    DISJOINT("文件里有几条不相连的轨迹", "请分开导入"),

    /** The track could not be converted; distinct from [OUT_OF_SERVICE]. */
    CONVERT_UNAVAILABLE("暂时读不了轨迹", "请重新打开野径后再试");

    /** The title alone when there is no detail, otherwise title and detail joined by a comma. */
    val message: String get() = if (detail.isEmpty()) title else "$title,$detail"
}
