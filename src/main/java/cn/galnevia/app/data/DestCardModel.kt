package cn.galnevia.app.data

/** 终点限制卡的样子(由 [RestrictionRule.destCard] 决定)。 */
sealed interface DestCardModel {
    /** 文案 + 「改停边缘 / 继续到终点」二选一。 */
    data class Choice(val text: String, val edge: DestRestriction.Edge) : DestCardModel
    /** 只给文字。 */
    data class TextOnly(val text: String) : DestCardModel
    /** 已选边缘,只读回显(可撤销)。 */
    data class EdgeChosen(val text: String) : DestCardModel
}
