/*
 * Exception carrying only the fixed message "club decode", with no cause attached.
 */
package cn.galnevia.app.data

class ClubDecodeException : Exception("club decode")
