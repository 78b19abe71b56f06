/*
 * Posts text as a comment on the ride, signed with ProfileStore's current nickname, and returns
 * the Comment that the API call yields.
 */
package cn.galnevia.app.ui.rides

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.CommentBody
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RideInvite

internal suspend fun sendRideComment(ride: RideInvite, text: String): Comment =
    Api.service.postRideComment(
        ride.id,
        CommentBody(ProfileStore.nickname, text),
    )
