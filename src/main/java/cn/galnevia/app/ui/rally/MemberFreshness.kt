/*
 * Three freshness levels whose ordinals follow declaration order, with FRESH first and LOST last.
 */
package cn.galnevia.app.ui.rally

enum class MemberFreshness { FRESH, STALE, LOST }
