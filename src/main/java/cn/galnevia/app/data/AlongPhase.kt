/*
 * Tracks the along-route request's state: loading, failed, or loaded with its response.
 */
package cn.galnevia.app.data

/** 沿途补给接口的加载阶段。 */
sealed interface AlongPhase {
    data object Loading : AlongPhase
    data object Failed : AlongPhase
    data class Loaded(val resp: AlongResp) : AlongPhase
}
