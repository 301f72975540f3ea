package com.evrelor.extrafm.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateConverter {

    // dateValue is a Unix timestamp in seconds; formatted with Croatian day and month names
    fun getHRConvertedDate(dateValue: Int): String {
        // Widen to Long before multiplying; Int seconds times 1000 would overflow past about 24
        // days.
        val date = Date(dateValue.toLong() * 1000)
        val locale = Locale("hr")
        // Uses the JVM default time zone.
        return SimpleDateFormat("EEEE, d MMMM yyyy HH:mm", locale).format(date).capitalize()
    }
}
