package cn.galnevia.app.ui.map

/**
 * Phase of the centred-pin flow, surfaced to the panel.
 */
sealed interface MapPickPhase {
    data object Moving : MapPickPhase
    data object Resolving : MapPickPhase
    /**
     * name may be null while area never is; a failed search still reaches Resolved.
     */
    data class Resolved(val name: String?, val area: String) : MapPickPhase
}
