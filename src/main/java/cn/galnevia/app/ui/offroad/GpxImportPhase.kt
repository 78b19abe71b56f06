/*
 * Closed set of GPX import states; only Failed carries data, the GpxImportError to present.
 */
package cn.galnevia.app.ui.offroad

sealed interface GpxImportPhase {
    data object Idle : GpxImportPhase
    data object Loading : GpxImportPhase
    data object Ready : GpxImportPhase
    data class Failed(val error: GpxImportError) : GpxImportPhase
}
