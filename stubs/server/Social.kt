/*
 * Stand-in for the GalneVia backend's social calls.
 */
package stubs.server

fun Router.socialCalls() {}
