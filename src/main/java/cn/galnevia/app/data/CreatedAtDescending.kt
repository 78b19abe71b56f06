package cn.galnevia.app.data

import kotlin.comparisons.compareValues

// Compare tracks newest-first by createdAt.
internal fun CreatedAtDescending() =
    Comparator<RecordedTrack> { a, b -> compareValues(b.createdAt, a.createdAt) }
