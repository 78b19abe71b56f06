package cn.galnevia.app.ui.rides

import cn.galnevia.app.ui.common.ApiFailure

/** The resolution state of a ride the ride page looks up. */
internal sealed interface RideLookup {
    /** Still fetching. */
    data object Loading : RideLookup

    /** The ride no longer exists. */
    data object Gone : RideLookup

    /** The lookup failed, classified into a known failure. */
    data class Failed(val failure: ApiFailure) : RideLookup
}
