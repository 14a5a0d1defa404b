/*
 * Maps a birthday string to its Chinese star-sign name by comparing the day with a table of the
 * days on which each month's next sign starts.
 */
package com.rensafen.simplelife.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object ZodiacUtil {

    // The day of each month (Jan..Dec) on which the next sign begins.
    private val startDays = intArrayOf(20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22)
    /**
     * Thirteen names, so that index month + 1 for late December reaches the last entry, which
     * repeats the first.
     */
    private val signs = arrayOf(
        "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
        "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"
    )

    /**
     * "yyyy-MM-dd" to the star sign, e.g. "1990-03-21" gives 白羊座. An empty or unparsable
     * date gives "".
     */
    fun date2Constellation(birthday: String?): String {
        if (birthday.isNullOrBlank()) return ""
        // Non-lenient parsing rejects impossible dates such as 1990-02-30, which then give an
        // empty result.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        val date = try {
            format.parse(birthday.trim())
        } catch (e: ParseException) {
            null
        } ?: return ""
        val calendar = Calendar.getInstance().apply { time = date }
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Example: "2000-12-25" has month 11 and day 25, which is not below 22, so the result is
        // signs[12]. "2000-01-05" has day 5, which is below 20, so the result is signs[0].
        return if (day < startDays[month]) signs[month] else signs[month + 1]
    }
}
