/*
 * Carries one optional notice text, which may be null.
 */
package cn.galnevia.app.ui.clubs

data class ClubLanding(val notice: String?)
