package cn.galnevia.app.ui.detail

import cn.galnevia.app.data.AiPlanPt

/** Path geometry + its start point. */
internal class Geo(val coords: List<List<AiPlanPt>>?, val start: AiPlanPt)
