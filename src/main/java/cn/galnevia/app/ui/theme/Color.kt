/*
 * Pick an AppColors colour for each RoadClass and Difficulty constant; with no else branch, a new
 * constant must be mapped here before the code compiles.
 */
package cn.galnevia.app.ui.theme

import cn.galnevia.app.data.Difficulty
import cn.galnevia.app.data.RoadClass
import androidx.compose.ui.graphics.Color

// 道路等级与难度对应的颜色

fun RoadClass.color(): Color = when (this) {
    RoadClass.national -> AppColors.RoadNational
    RoadClass.expressway -> AppColors.RoadExpress
    RoadClass.provincial -> AppColors.RoadProvincial
    RoadClass.other, RoadClass.unknown -> AppColors.Sub
}

fun Difficulty.color(): Color = when (this) {
    Difficulty.easy -> AppColors.DiffEasy
    Difficulty.medium -> AppColors.DiffMedium
    // Hard and expert share WarnDeep.
    Difficulty.hard, Difficulty.expert -> AppColors.DiffHard
    Difficulty.unknown -> AppColors.Sub
}
