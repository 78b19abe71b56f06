/*
 * Pairs a member tag's id with its level.
 */
package cn.galnevia.app.data

data class ClubMemberTag(val id: String, val level: Int)
