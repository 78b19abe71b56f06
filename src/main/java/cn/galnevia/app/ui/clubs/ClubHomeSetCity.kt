/*
 * Suspends while the state applies the chosen city using the given context.
 */
package cn.galnevia.app.ui.clubs

import android.content.Context

import cn.galnevia.app.data.ClubCity

internal suspend fun setClubCity(state: ClubHomeState, context: Context, city: ClubCity) {
    state.setCity(context, city)
}
