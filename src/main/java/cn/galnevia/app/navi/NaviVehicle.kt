/*
 * Declares the two vehicle kinds, MOTO and CAR, as an enum.
 */
package cn.galnevia.app.navi

enum class NaviVehicle { MOTO, CAR }
