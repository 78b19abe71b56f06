/*
 * Pairs a sample gate with an optional reason string.
 */
package cn.galnevia.app.data

data class SampleVerdict(val gate: SampleGate, val why: String?)
