/*
 * Declares an internal enum with exactly two constants, NICK and BIO.
 */
package cn.galnevia.app.ui.me

internal enum class Field { NICK, BIO }
