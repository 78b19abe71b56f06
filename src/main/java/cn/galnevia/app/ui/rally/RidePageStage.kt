/*
 * Lists four stages: SIGNUP, GATHERING, RIDING and ENDED, in declaration order.
 */
package cn.galnevia.app.ui.rally

enum class RidePageStage { SIGNUP, GATHERING, RIDING, ENDED }
