/*
 * Stand-in for the GalneVia backend's billing.
 */
package stubs.server

fun Router.payCalls() {}
