package cn.galnevia.app.ui.offroad

/** 准备好待导入的轨迹：名字 + 点 + 时长。 */
data class PreparedTrack(val name: String?, val points: List<GpxPoint>, val durationS: Int?)
