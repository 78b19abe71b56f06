/*
 * Success-or-failure wrapper, where Ok holds a value and Fail holds a GpxImportError.
 */
package cn.galnevia.app.ui.offroad

sealed interface ImportResult<out T> {
    data class Ok<T>(val value: T) : ImportResult<T>
    data class Fail(val error: GpxImportError) : ImportResult<Nothing>
}
