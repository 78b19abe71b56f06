/*
 * Plain count holder where arrived may be null, unlike judged and unshared.
 */
package cn.galnevia.app.data

data class MeetTally(
    val arrived: Int?,
    val judged: Int,
    val unshared: Int,
)
