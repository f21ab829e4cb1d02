/*
 * Turns a timestamp string into a Jalali date and time for display. toPersianDate tries three
 * patterns in turn, converts the parsed Gregorian day with gregorianToJalali, and passes both
 * parts through toPersianNumbers. Any input it cannot read comes back unchanged.
 */
package com.calrivio.vpn

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PersianDateHelper {
    fun toPersianDate(dateString: String): String {
        try {
            val formats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd"
            )
            // SimpleDateFormat reads every fraction digit as milliseconds, so a microsecond
            // fraction is cut to its first three digits.
            val parseable = dateString.replace(Regex("(\\.\\d{3})\\d+"), "$1")
            var date: Date? = null
            for (format in formats) {
                try {
                    val sdf = SimpleDateFormat(format, Locale.ENGLISH)
                    // Only the pattern with a literal Z is read as UTC; the other patterns use the
                    // device time zone.
                    if (format.endsWith("'Z'")) {
                        sdf.timeZone = TimeZone.getTimeZone("UTC")
                    }
                    date = sdf.parse(parseable)
                    if (date != null) break
                } catch (e: Exception) {
                    // Try next format
                }
            }
            if (date != null) {
                // The calendar uses the device time zone, so a UTC input is shown in local time.
                val calendar = Calendar.getInstance()
                calendar.time = date
                
                val gy = calendar.get(Calendar.YEAR)
                val gm = calendar.get(Calendar.MONTH) + 1
                val gd = calendar.get(Calendar.DAY_OF_MONTH)
                
                val jalaliDate = gregorianToJalali(gy, gm, gd)
                val jy = jalaliDate[0]
                val jm = jalaliDate[1]
                val jd = jalaliDate[2]
                
                val datePart = String.format(Locale.ENGLISH, "%04d/%02d/%02d", jy, jm, jd).toPersianNumbers()
                val timePart = String.format(Locale.ENGLISH, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)).toPersianNumbers()
                
                return "$datePart - $timePart"
            }
        } catch (e: Exception) {
            // Ignore parse errors
        }
        // Reached when no pattern matches or conversion throws.
        return dateString
    }

    private fun gregorianToJalali(gy: Int, gm: Int, gd: Int): IntArray {
        val daysBeforeMonth = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        var jy: Int
        var jm: Int
        var jd: Int
        var yearsSince1600: Int
        var days: Int
        yearsSince1600 = gy - 1600
        // Counts days from a fixed base. For 2024-03-20: 424 years gives 154760+106-5+2-80+20+59 =
        // 154862, and 2024 is a leap year past February, so the count is 154863.
        days = 365 * yearsSince1600 + ((yearsSince1600 + 3) / 4) - ((yearsSince1600 + 99) / 100) + ((yearsSince1600 + 399) / 400) - 80 + gd + daysBeforeMonth[gm - 1]
        if (gm > 2 && (if ((gy % 4 == 0 && gy % 100 != 0) || (gy % 400 == 0)) 1 else 0) == 1) days += 1
        // 12053 = 33*365+8 and 1461 = 4*365+1. The 154863 days hold 12 full 33-year cycles (jy
        // 1375, 10227 left) and exactly 7 four-year blocks (jy 1403, 0 left), so the result is
        // 1403/01/01.
        jy = 979 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        // The first year of each four-year block has 366 days, so the years after it are counted
        // from day 366 onward.
        if (days >= 366) {
            jy += ((days - 1) / 365)
            days = ((days - 1) % 365)
        }
        val monthLens = intArrayOf(31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29)
        var m = 0
        // The last month keeps any remaining days (30th of Esfand in a leap year)
        while (m < 11 && days >= monthLens[m]) {
            days -= monthLens[m]
            m++
        }
        jm = m
        jd = days
        return intArrayOf(jy, jm + 1, jd + 1)
    }
}
