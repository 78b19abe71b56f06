package cn.galnevia.app.data

/**
 * Decodes a list of [LegRestriction] items through [LenientListSerializer],
 * using [LegRestriction.serializer] for each item.
 */
internal object LegRestrictionListSerializer : LenientListSerializer<LegRestriction>(
    { LegRestriction.serializer() },
)
