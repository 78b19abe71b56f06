/*
 * Passes the route account, possibly null, to the create-route view model.
 */
package cn.galnevia.app

import cn.galnevia.app.ui.createroute.CreateRouteViewModel

internal suspend fun syncRouteAccount(
    createRouteVm: CreateRouteViewModel,
    routeAccount: String?,
) {
    createRouteVm.syncAccount(routeAccount)
}
