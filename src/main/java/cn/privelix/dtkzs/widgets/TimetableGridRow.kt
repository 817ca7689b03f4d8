/*
 * Immutable row model. The planner rows built in this package fill only horizontal, the row's
 * lessons, and daypart, its label.
 */
package cn.privelix.dtkzs.widgets

import org.json.JSONObject

data class TimetableGridRow(
  val left: JSONObject? = null,
  val right: JSONObject? = null,
  val split: Boolean = false,
  val heading: String? = null,
  val rightHeading: String? = null,
  val showDaypart: Boolean = false,
  val horizontal: List<JSONObject>? = null,
  val daypart: String = "",
)
