package cn.galnevia.app.navi

/** 每个 GPS-fix 算出的"已跑里程 + 离线距离"——喂给补给胶囊。 */
data class AlongFix(val doneKm: Double, val offM: Double)
