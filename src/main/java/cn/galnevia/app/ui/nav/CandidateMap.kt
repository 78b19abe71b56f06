package cn.galnevia.app.ui.nav

import cn.galnevia.app.data.NavSegmentPlan

/**
 * 候选集 + 当前选中的 candId + 点选回调（[onSelect] 收要切成的 candId）。
 */
class CandidateMap(val items: List<NavSegmentPlan>, val selectedId: Int, val onSelect: (Int) -> Unit)
