/*
 * Stand-in for the GalneVia backend's clubs (v1/clubs*).
 */
package stubs.server

class Club(val id: String, var ownerId: String, var name: String)

fun Router.clubCalls() {}
