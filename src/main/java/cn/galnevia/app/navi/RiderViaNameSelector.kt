/*
 * Gives a RiderVia's name, used as joinToString's transform in logs.
 */
package cn.galnevia.app.navi

internal object RiderViaNameSelector : (RiderVia) -> CharSequence  { override fun invoke(it: RiderVia) = it.name }
