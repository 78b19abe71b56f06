package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RallyAck
import cn.galnevia.app.data.RallyConsentText
import cn.galnevia.app.data.RallyShareBody

// Meldet die Zustimmung mit Version und Hash des Wortlauts an den Server.
suspend fun rallyShareAck(vm: RallyViewModel, text: RallyConsentText): RallyAck =
    Api.service.rallyShare(vm.rideId, RallyShareBody(
        true,
        text.version,
        text.sha256,
        true,
        false))
