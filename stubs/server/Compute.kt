/*
 * Stand-in for the GalneVia backend's computed answers.
 */
package stubs.server

fun Router.computeCalls() {}
