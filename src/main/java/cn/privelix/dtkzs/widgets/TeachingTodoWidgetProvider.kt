package cn.privelix.dtkzs.widgets

class TeachingTodoWidgetProvider : BaseDesktopWidgetProvider("todo")
