/*
 * Formats dates with Locale.CHINA; the default pattern gives an eight-digit year-month-day stamp,
 * and a new formatter per call means none is shared between threads.
 */
package com.lorroza.miniscan.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {

    fun defaultPattern(): String = "yyyyMMdd"

    fun format(date: Date, pattern: String): String =
        SimpleDateFormat(pattern, Locale.CHINA).format(date)
}
