package cn.galnevia.app.data

/**
 * 出行方式的容错序列化器:陌生值落到 [TravelMode.unknown]。
 */
object TravelModeSerializer : TolerantEnumSerializer<TravelMode>(
    serialName = "cn.galnevia.app.data.TravelMode",
    values = TravelMode.entries,
    fallback = TravelMode.unknown,
)
