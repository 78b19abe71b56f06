package cn.galnevia.app.ui.clubs

import cn.galnevia.app.data.ClubCard

/** 某城市的小队卡片及总数 */
data class ClubGuide(val cityName: String, val total: Int, val cards: List<ClubCard>)
