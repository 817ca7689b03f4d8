/*
 * Declares the timetable widget provider by passing the "timetable" kind to
 * BaseDesktopWidgetProvider.
 */
package cn.privelix.dtkzs.widgets

class TodayTimetableWidgetProvider : BaseDesktopWidgetProvider("timetable")
