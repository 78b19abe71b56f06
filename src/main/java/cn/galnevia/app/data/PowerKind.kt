package cn.galnevia.app.data

/** 动力类型。 */
enum class PowerKind { OIL, ELECTRIC }
