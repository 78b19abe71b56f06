package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.RecordedTrack

/** 列表里一个月:分组键 / 标题 / 摘要文 / 当月录制列表。 */
internal class MonthGroup(val key: String, val label: String, val summary: String, val tracks: List<RecordedTrack>)
