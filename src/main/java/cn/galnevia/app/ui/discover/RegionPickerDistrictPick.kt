/*
 * Callback that passes one fixed district to onPick each time it is invoked.
 */
package cn.galnevia.app.ui.discover

import cn.galnevia.app.data.Region

internal class RegionPickerDistrictPick(

    private val onPick: (Region) -> Unit,
    private val district: Region,
) : () -> Unit {
    override fun invoke() {
        onPick(district)
    }
}
