package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 路线的出行方式。serial name 即 wire 词,勿改。 */
@Suppress("EnumEntryName")
@Serializable(with = TravelModeSerializer::class)
enum class TravelMode {
    moto,

    /** 无法识别的 wire 值反序列化到此。 */
    unknown,
}
