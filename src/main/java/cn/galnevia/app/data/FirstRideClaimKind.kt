/*
 * Defines four claim-outcome values, declared without the serialization annotation its
 * neighbouring data classes use.
 */
package cn.galnevia.app.data

enum class FirstRideClaimKind { Won, Taken, Rejected, Unknown }
