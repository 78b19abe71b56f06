package cn.galnevia.app.ui.rally

// Ordered from highest to lowest priority.
enum class TeamStatus { SOS, OFF_ROUTE, STALE, PARKED, MOVING }
