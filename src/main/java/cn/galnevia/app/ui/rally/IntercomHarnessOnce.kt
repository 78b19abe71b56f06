/*
 * Process-wide singleton holding one mutable nullable key that starts as null.
 */
package cn.galnevia.app.ui.rally

internal object IntercomHarnessOnce {
    var key: String? = null
}
