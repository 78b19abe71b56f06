package cn.galnevia.app.ui.rally

// Situation in which the "who can see you" disclosure is shown: before sharing is enabled, or while sharing.
enum class WhoCanSeeYouContext { BeforeOptIn, WhileSharing }
