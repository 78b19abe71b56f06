/*
 * Defines three toast kinds: informational, success and failure.
 */
package cn.galnevia.app.ui.rally

enum class ToastKind { INFO, SUCCESS, FAILURE }
