/*
 * Says whether vehicle picking adds a new vehicle or edits an existing one, and saves that choice
 * as a string so it can be restored.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.saveable.Saver

import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.Vehicle

/** 车型选择的目的：新增 / 编辑已有车辆 */
sealed interface PickTarget {
    data object New : PickTarget
    data class Edit(val vehicle: Vehicle) : PickTarget

    companion object {
        /**
         * Edit saves only the vehicle id. Restore looks that id up in
         * ProfileStore.profile.vehicles, so a vehicle no longer listed restores as null.
         */
        val Saver: Saver<PickTarget?, String> = Saver(
            save = { target -> when (target) {
                // Null is saved as a string matching neither "new" nor the "edit:" prefix, so it
                // restores as null.
                null -> ""
                New -> "new"
                is Edit -> "edit:${target.vehicle.id}"
            } },
            restore = { k -> when {
                k == "new" -> New
                k.startsWith("edit:") ->
                    ProfileStore.profile.vehicles
                        .find { it.id == k.removePrefix("edit:") }
                        ?.let { Edit(it) }
                else -> null
            } },
        )
    }
}
