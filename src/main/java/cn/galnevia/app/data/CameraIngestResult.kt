/*
 * Pairs a CameraIngest outcome with an optional photo that defaults to null.
 */
package cn.galnevia.app.data

data class CameraIngestResult(val outcome: CameraIngest, val photo: TripPhotoStore.Photo? = null)
