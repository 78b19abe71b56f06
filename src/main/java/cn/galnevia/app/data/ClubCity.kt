/*
 * Pairs a region id with a city display name.
 */
package cn.galnevia.app.data

data class ClubCity(val regionId: String, val name: String)
