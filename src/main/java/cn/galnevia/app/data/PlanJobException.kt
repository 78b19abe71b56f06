/*
 * Exception for plan-job errors, carrying the message as a non-null string.
 */
package cn.galnevia.app.data

class PlanJobException(override val message: String) : Exception(message)
