/*
 * Join button states from ClubJoin.action; Cooldown carries the remaining days, rounded up, at
 * least 1.
 */
package cn.galnevia.app.data

sealed interface ClubJoinAction {
    data object Join : ClubJoinAction
    data object Apply : ClubJoinAction
    data object Applied : ClubJoinAction
    data class Cooldown(val days: Int) : ClubJoinAction
}
