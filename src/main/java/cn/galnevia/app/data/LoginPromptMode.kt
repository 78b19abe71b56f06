/*
 * Enumerates the four prompt modes NONE, FULL, INFO_ONLY and DROP.
 */
package cn.galnevia.app.data

enum class LoginPromptMode { NONE, FULL, INFO_ONLY, DROP }
