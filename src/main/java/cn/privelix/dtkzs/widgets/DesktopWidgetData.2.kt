package cn.privelix.dtkzs.widgets

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) {
        emptyList()
    } else {
        (0 until length()).mapNotNull { optJSONObject(it) }
    }

fun localDateKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/**
 * Negative minutes mean the time is unset and show a placeholder; 605 formats as "10:05".
 */
fun clock(minutes: Int): String =
    if (minutes < 0) {
        "时间待设"
    } else {
        String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60)
    }
