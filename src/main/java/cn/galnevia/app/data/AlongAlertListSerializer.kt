package cn.galnevia.app.data

/** 沿途好价列表的 lenient 序列化器。 */
object AlongAlertListSerializer : LenientListSerializer<AlongAlert>({ AlongAlert.serializer() })
