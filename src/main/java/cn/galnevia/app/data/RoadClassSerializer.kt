package cn.galnevia.app.data

/** 宽松解码：未知值 → unknown。 */
object RoadClassSerializer : TolerantEnumSerializer<RoadClass>(
    "cn.galnevia.app.data.RoadClass",
    RoadClass.entries,
    RoadClass.unknown,
)
