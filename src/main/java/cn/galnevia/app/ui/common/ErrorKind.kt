/*
 * Defines six error categories as plain constants carrying no data or behavior.
 */
package cn.galnevia.app.ui.common

enum class ErrorKind { NEVER_LOGGED_IN, LOGIN_EXPIRED, SUSPENDED, REFUSED, NETWORK, OTHER }
