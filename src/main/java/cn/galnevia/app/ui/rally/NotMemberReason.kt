/*
 * Two values ordered by declaration, so UNKNOWN has ordinal zero and LEFT has ordinal one.
 */
package cn.galnevia.app.ui.rally

enum class NotMemberReason { UNKNOWN, LEFT }
