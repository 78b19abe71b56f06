/*
 * Time spans a ride report can cover, from one day to one year.
 */
package cn.galnevia.app.data

enum class RideReportKind {
    DAY,
    WEEK,
    MONTH,
    YEAR,
}
