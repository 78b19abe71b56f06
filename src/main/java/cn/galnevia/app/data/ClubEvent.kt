/*
 * Club changes: a new card, a removed id, or a touch whose id may be null.
 */
package cn.galnevia.app.data

sealed interface ClubEvent {
    data class Card(val card: cn.galnevia.app.data.ClubCard) : ClubEvent

    data class Removed(val id: String) : ClubEvent

    data class Touched(val id: String?) : ClubEvent
}
