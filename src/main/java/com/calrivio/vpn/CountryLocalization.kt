package com.calrivio.vpn

fun String.toPersianNumbers(): String {
    val persianDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
    val builder = StringBuilder(this.length)
    for (char in this) {
        if (char in '0'..'9') {
            builder.append(persianDigits[char - '0'])
        } else {
            builder.append(char)
        }
    }
    return builder.toString()
}

fun Number.toPersianNumbers(): String {
    return this.toString().toPersianNumbers()
}

/**
 * Rebuilds the text line by line, joined with "\n".
 * Blank text and blank lines are returned unchanged.
 */
fun String.ensureRtl(): String {
    if (this.isBlank()) return this
    
    return this.lines().joinToString("\n") { line ->
        if (line.isBlank()) line else {
            val cleanLine = line.trim(*charArrayOf())
            cleanLine
        }
    }
}

fun String?.ensureRtlOrEmpty(): String {
    return this?.ensureRtl() ?: ""
}
