package cn.galnevia.app.data

/** 收下一张拍照附件的结果。 */
enum class CameraIngest { ADDED, NO_FILE, TRIP_GONE, BAD_IMAGE, FULL }
