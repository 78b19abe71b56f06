package cn.galnevia.app.diag

/** [DiagCore.record] 的结果:新增一行 / 并进已有行 / 超出该 stage 当日上限被丢。 */
enum class RecordOutcome { ADDED, MERGED, DROPPED_STAGE_CAP }
