/*
 * Maps each empty-state illustration to its drawable resource id through res.
 */
package cn.galnevia.app.ui.common

import cn.galnevia.app.R

/** 空状态插画。 */
enum class WtEmptyArt(val res: Int) {
    NETWORK(R.drawable.empty_network),
    MESSAGE(R.drawable.empty_message),
    SEARCH(R.drawable.empty_search),
    TRACK(R.drawable.empty_track),
}
