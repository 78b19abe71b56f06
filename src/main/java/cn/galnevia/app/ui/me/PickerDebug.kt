/*
 * Holds one snapshot of picker state: the current step, optional selections, search and
 * manual-entry text, and flags for the menu, reporting and vehicle detail view.
 */
package cn.galnevia.app.ui.me

import cn.galnevia.app.data.CatalogBrand
import cn.galnevia.app.data.VehicleDetail

/**
 * Only step is required; every other field defaults to null or false.
 */
data class PickerDebug(
    val step: PickStep,
    val brand: CatalogBrand? = null,
    val category: String? = null,
    val model: String? = null,
    val query: String? = null,
    val modelQuery: String? = null,
    // manual brand/model entry text
    val manualBrand: String? = null,
    val manualModel: String? = null,
    val vehicleId: String? = null,
    val menuOpen: Boolean = false,
    val reporting: Boolean = false,
    val detail: VehicleDetail? = null,
    val detailPlateText: String? = null,
    val detailRevealErrors: Boolean = false,
    val detailGridOpen: Boolean = false,
)
