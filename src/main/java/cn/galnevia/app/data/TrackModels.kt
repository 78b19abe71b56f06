package cn.galnevia.app.data

import kotlinx.serialization.json.Json

/** 轨迹 JSON：忽略未知字段，允许 NaN/Infinity。 */
val trackJson = Json { ignoreUnknownKeys = true; allowSpecialFloatingPointValues = true }
