/*
 * Declares the planner widget provider by passing the "planner" kind to BaseDesktopWidgetProvider.
 */
package cn.privelix.dtkzs.widgets

class TeachingPlannerWidgetProvider : BaseDesktopWidgetProvider("planner")
