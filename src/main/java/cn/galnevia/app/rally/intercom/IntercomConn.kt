/*
 * Five connection states, from disconnected through reconnecting to failed.
 */
package cn.galnevia.app.rally.intercom

enum class IntercomConn {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    FAILED
}
