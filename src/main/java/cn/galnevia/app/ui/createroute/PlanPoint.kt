package cn.galnevia.app.ui.createroute

/** A named point to plan through. */
data class PlanPoint(val lat: Double, val lon: Double, val name: String)
