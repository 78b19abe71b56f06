/*
 * Applies the surface rule for publishing: only a check result whose surface matches the off-road
 * api value needs a difficulty chosen by the author, and that decides both readiness and which
 * difficulty is sent.
 */
package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.RouteSurface
import cn.galnevia.app.ui.offroad.ImportCheckResult

/**
 * 发布时的路面规则:检测为越野的路线需要作者自己标定难度。
 */
object TrackPublishSurface {
    fun needsAuthorDifficulty(c: ImportCheckResult?): Boolean =
        c?.surface == RouteSurface.Offroad.api

    /** 有检测结果,且越野路线已由作者定了难度时才可发布。 */
    fun ready(c: ImportCheckResult?, authorDifficulty: String?): Boolean =
        c != null && (!needsAuthorDifficulty(c) || authorDifficulty != null)

    /**
     * 越野路线用作者定的难度,否则用 AI 给出的难度。
     */
    fun difficulty(c: ImportCheckResult?, authorDifficulty: String?, ai: String?): String? =
        if (needsAuthorDifficulty(c)) authorDifficulty else ai
}
