package cn.galnevia.app.data

/**
 * 难度档位的容错序列化器:陌生值落到 [Difficulty.unknown]。
 */
object DifficultySerializer : TolerantEnumSerializer<Difficulty>(
    serialName = "cn.galnevia.app.data.Difficulty",
    values = Difficulty.entries,
    fallback = Difficulty.unknown,
)
