package cn.galnevia.app.data

/** Null when the facts are null or empty. */
fun RouteFacts?.orNullIfEmpty(): RouteFacts? = this?.takeIf { !it.isEmpty }
