/*
 * Hands the points to TrackStore.writePoints, keyed only by the track's id.
 */
package cn.galnevia.app.data

fun writeAddedPoints(track: RecordedTrack, points: List<TrackPoint>) {
    TrackStore.writePoints(track.id, points)
}
