/*
 * Turns country identifiers from server data into display text for a Persian interface, and adds
 * small string helpers for Persian digits and line handling. findIsoCode maps free text onto an
 * uppercase ISO code using isoNameMap; the text can be a prefixed server name, an English or
 * Persian country name, or a two-letter code. getPersianName looks that code up in countryMap, and
 * getFlagEmoji turns it into regional-indicator characters. extractCleanHost works on its own and
 * pulls a bare host out of a link or an OpenVPN remote line.
 */
package com.calrivio.vpn

import java.util.Locale

/**
 * Replaces each ASCII digit 0–9 with the Persian digit at the same index and copies every other
 * character, so "v1.2" becomes "v۱.۲"; digits that are already Persian pass through unchanged.
 */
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

/**
 * Formats through toString first, so a Double such as 2.5 becomes "۲.۵" and a negative number
 * keeps its minus sign.
 */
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
            line.trim(*charArrayOf())
        }
    }
}

/**
 * A null receiver gives an empty string instead of null.
 */
fun String?.ensureRtlOrEmpty(): String {
    return this?.ensureRtl() ?: ""
}

object CountryLocalization {

    /**
     * Persian display names keyed by uppercase two-letter ISO code; a code missing here falls back
     * to the cleaned input in getPersianName.
     */
    private val countryMap = mapOf(
        "AF" to "افغانستان", "AL" to "آلبانی", "DZ" to "الجزایر", "AD" to "آندورا", "AO" to "آنگولا",
        "AR" to "آرژانتین", "AM" to "ارمنستان", "AU" to "استرالیا", "AT" to "اتریش", "AZ" to "آذربایجان",
        "BH" to "بحرین", "BD" to "بنگلادش", "BY" to "بلاروس", "BE" to "بلژیک", "BZ" to "بلیز",
        "BJ" to "بنین", "BT" to "بوتان", "BO" to "بولیوی", "BA" to "بوسنی و هرزگوین", "BW" to "بوتسوانا",
        "BR" to "برزیل", "BN" to "برونئی", "BG" to "بلغارستان", "BF" to "بورکینافاسو", "BI" to "بوروندی",
        "KH" to "کامبوج", "CM" to "کامرون", "CA" to "کانادا", "CV" to "کیپ ورد", "CF" to "جمهوری آفریقای مرکزی",
        "TD" to "چاد", "CL" to "شیلی", "CN" to "چین", "CO" to "کلمبیا", "KM" to "کومور",
        "CG" to "کنگو", "CD" to "کنگو (دموکراتیک)", "CR" to "کاستاریکا", "HR" to "کرواسی", "CU" to "کوبا",
        "CY" to "قبرس", "CZ" to "جمهوری چک", "DK" to "دانمارک", "DJ" to "جیبوتی", "DM" to "دومینیکا",
        "DO" to "جمهوری دومینیکن", "EC" to "اکوادور", "EG" to "مصر", "SV" to "السالوادور", "GQ" to "گینه استوایی",
        "ER" to "اریتره", "EE" to "استونی", "ET" to "اتیوپی", "FJ" to "فیجی", "FI" to "فنلاند",
        "FR" to "فرانسه", "GA" to "گابن", "GM" to "گامبیا", "GE" to "گرجستان", "DE" to "آلمان",
        "GH" to "غنا", "GR" to "یونان", "GD" to "گرنادا", "GT" to "گواتمالا", "GN" to "گینه",
        "GW" to "گینه بیسائو", "GY" to "گویان", "HT" to "هائیتی", "HN" to "هندوراس", "HU" to "مجارستان",
        "IS" to "ایسلند", "IN" to "هند", "ID" to "اندونزی", "IR" to "ایران", "IQ" to "عراق",
        "IE" to "ایرلند", "IL" to "اسرائیل", "IT" to "ایتالیا", "JM" to "جامائیکا", "JP" to "ژاپن",
        "JO" to "اردن", "KZ" to "قزاقستان", "KE" to "کنیا", "KI" to "کیریباتی", "KP" to "کره شمالی",
        "KR" to "کره جنوبی", "KW" to "کویت", "KG" to "قرقیزستان", "LA" to "لائوس", "LV" to "لتونی",
        "LB" to "لبنان", "LS" to "لسوتو", "LR" to "لیبریا", "LY" to "لیبی", "LI" to "لیختن‌اشتاین",
        "LT" to "لیتوانی", "LU" to "لوکزامبورگ", "MK" to "مقدونیه", "MG" to "ماداگاسکار", "MW" to "مالاوی",
        "MY" to "مالزی", "MV" to "مالدیو", "ML" to "مالی", "MT" to "مالت", "MH" to "جزایر مارشال",
        "MR" to "موریتانی", "MU" to "موریس", "MX" to "مکزیک", "FM" to "میکرونزی", "MD" to "مولداوی",
        "MC" to "موناکو", "MN" to "مغولستان", "ME" to "مونته‌نگرو", "MA" to "مراکش", "MZ" to "موزامبیک",
        "MM" to "میانمار", "NA" to "نامیبیا", "NR" to "نائورو", "NP" to "نپال", "NL" to "هلند",
        "NZ" to "نیوزیلند", "NI" to "نیکاراگوئه", "NE" to "نیجر", "NG" to "نیجریه", "NO" to "نروژ",
        "OM" to "عمان", "PK" to "پاکستان", "PW" to "پالائو", "PA" to "پاناما", "PG" to "پاپوآ گینه نو",
        "PY" to "پاراگوئه", "PE" to "پرو", "PH" to "فیلیپین", "PL" to "لهستان", "PT" to "پرتغال",
        "QA" to "قطر", "RO" to "رومانی", "RU" to "روسیه", "RW" to "رواندا", "KN" to "سنت کیتس و نویس",
        "LC" to "سنت لوسیا", "VC" to "سنت وینسنت و گرنادین‌ها", "WS" to "ساموآ", "SM" to "سان مارینو",
        "ST" to "سائوتومه و پرنسیپ", "SA" to "عربستان سعودی", "SN" to "سنگال", "RS" to "صربستان",
        "SC" to "سیشل", "SL" to "سیرالئون", "SG" to "سنگاپور", "SK" to "اسلواکی", "SI" to "اسلوونی",
        "SB" to "جزایر سلیمان", "SO" to "سومالی", "ZA" to "آفریقای جنوبی", "ES" to "اسپانیا",
        "LK" to "سری‌لانکا", "SD" to "سودان", "SR" to "سورینام", "SZ" to "سوازیلند", "SE" to "سوئد",
        "CH" to "سوئیس", "SY" to "سوریه", "TW" to "تایوان", "TJ" to "تاجیکستان", "TZ" to "تانزانیا",
        "TH" to "تایلند", "TG" to "توگو", "TO" to "تونگا", "TT" to "ترینیداد و توباگو", "TN" to "تونس",
        "TR" to "ترکیه", "TM" to "ترکمنستان", "TV" to "تووالو", "UG" to "اوگاندا", "UA" to "اوکراین",
        "AE" to "امارات متحده عربی", "GB" to "انگلستان", "US" to "آمریکا", "UY" to "اروگوئه", "UZ" to "ازبکستان",
        "VU" to "وانواتو", "VA" to "واتیکان", "VE" to "ونزوئلا", "VN" to "ویتنام", "YE" to "یمن",
        "ZM" to "زامبیا", "ZW" to "زیمبابوه"
    )

    /**
     * Lookup from lowercase names, aliases and codes to uppercase ISO codes; a later put
     * overwrites an earlier one, so the hand-written aliases below win over any clashing
     * JDK-derived key.
     */
    private val isoNameMap: Map<String, String> = buildMap {
        // Each JDK country code adds its English display name and its own lowercase form as keys,
        // so "de" maps to "DE"; if this throws, the map holds only the aliases that follow.
        try {
            Locale.getISOCountries().forEach { code ->
                val locale = Locale("", code)
                put(locale.getDisplayCountry(Locale.US).lowercase(), code)
                put(code.lowercase(), code)
            }
        } catch (e: Exception) {}

        // Aliases add alternate English spellings and Persian names; Persian text has no case, so
        // lowercasing the input leaves these keys matchable as written.
        put("germany", "DE"); put("آلمان", "DE")
        put("united states", "US"); put("united states of america", "US"); put("usa", "US"); put("آمریکا", "US")
        put("turkey", "TR"); put("türkiye", "TR"); put("ترکیه", "TR")
        put("france", "FR"); put("فرانسه", "FR")
        put("netherlands", "NL"); put("the netherlands", "NL"); put("holland", "NL"); put("هلند", "NL")
        put("united kingdom", "GB"); put("uk", "GB"); put("great britain", "GB"); put("انگلستان", "GB")
        put("japan", "JP"); put("ژاپن", "JP")
        put("finland", "FI"); put("فنلاند", "FI")
        put("canada", "CA"); put("کانادا", "CA")
        put("singapore", "SG"); put("سنگاپور", "SG")
        put("iran", "IR"); put("ایران", "IR")
        put("portugal", "PT"); put("پرتغال", "PT")
        put("russia", "RU"); put("روسیه", "RU")
        put("sweden", "SE"); put("سوئد", "SE")
        put("italy", "IT"); put("ایتالیا", "IT")
        put("spain", "ES"); put("اسپانیا", "ES")
        put("brazil", "BR"); put("برزیل", "BR")
        put("china", "CN"); put("چین", "CN")
        put("australia", "AU"); put("استرالیا", "AU")
        put("switzerland", "CH"); put("سوئیس", "CH")
        put("norway", "NO"); put("نروژ", "NO")
        put("denmark", "DK"); put("دانمارک", "DK")
        put("poland", "PL"); put("لهستان", "PL")
        put("austria", "AT"); put("اتریش", "AT")
        put("belgium", "BE"); put("بلژیک", "BE")
        put("korea", "KR"); put("کره", "KR")
        put("india", "IN"); put("هند", "IN")
        put("uae", "AE"); put("dubai", "AE"); put("امارات", "AE")
        put("armenia", "AM"); put("ارمنستان", "AM")
        put("georgia", "GE"); put("گرجستان", "GE")
        put("greece", "GR"); put("یونان", "GR")
        put("egypt", "EG"); put("مصر", "EG")
        put("argentina", "AR"); put("آرژانتین", "AR")
        put("mexico", "MX"); put("مکزیک", "MX")
        put("vietnam", "VN"); put("ویتنام", "VN")
        put("thailand", "TH"); put("تایلند", "TH")
        put("indonesia", "ID"); put("اندونزی", "ID")
        put("malaysia", "MY"); put("مالزی", "MY")
        put("philippines", "PH"); put("فیلیپین", "PH")
        put("south_africa", "ZA"); put("آفریقای جنوبی", "ZA")
    }

    /**
     * Returns an uppercase two-letter code or null. It tries an exact key match first, then the
     * longest key contained in the input, then a bare two-letter input taken as a code.
     */
    private fun findIsoCode(input: String?): String? {
        if (input.isNullOrBlank()) return null
        // Each prefix is removed at most once and in this order, so " Server_DE" becomes "de",
        // while "vpn_server_x" keeps "server_" because that prefix is checked before vpn_.
        val cleanInput = input.trim().lowercase().removePrefix("server_").removePrefix("vps_").removePrefix("vpn_")
        isoNameMap[cleanInput]?.let { return it }
        // Longer keys are tried first, so a full name inside the input wins over a two-letter code
        // that happens to occur in it; keys of one length keep insertion order (ISO names and codes
        // first, then the aliases).
        val match = isoNameMap.keys.sortedByDescending { it.length }.find { cleanInput.contains(it) }
        if (match != null) return isoNameMap[match]
        // Reached only when no key occurs anywhere in the input, so "xq" comes back as "XQ" even
        // though neither map lists it.
        if (cleanInput.length == 2 && cleanInput.all { it.isLetter() }) return cleanInput.uppercase()
        return null
    }

    /**
     * Gives a fixed Persian placeholder for null or blank input. Otherwise it gives the Persian
     * name for the resolved code. With no code, or one countryMap lacks, it gives the cleaned
     * input with its first letter upper-cased, so "xq" yields "Xq".
     */
    fun getPersianName(input: String?): String {
        if (input.isNullOrBlank()) return "نامشخص"
        val isoCode = findIsoCode(input)
        if (isoCode != null) {
            countryMap[isoCode]?.let { return it }
        }
        val cleanInput = input.trim().lowercase().removePrefix("server_").removePrefix("vps_").removePrefix("vpn_")
        return cleanInput.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
    }

    fun getFlagEmoji(countryName: String?): String {
        if (countryName.isNullOrBlank()) return "🌐"
        val isoCode = findIsoCode(countryName) ?: return "🌐"
        // Shifts each letter from 'A' (0x41) onto the regional indicator block starting at
        // U+1F1E6; for "DE", 'D' gives U+1F1E9 and 'E' gives U+1F1EA, which together render as a
        // flag.
        val firstLetter = Character.codePointAt(isoCode, 0) - 0x41 + 0x1F1E6
        val secondLetter = Character.codePointAt(isoCode, 1) - 0x41 + 0x1F1E6
        return String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
    }

    /**
     * Reduces a link, a host:port pair or OpenVPN config text to the bare host; null or blank
     * input gives an empty string.
     */
    fun extractCleanHost(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        var host = raw.trim()

        // اگر فرمت OpenVPN بود
        if (host.contains("remote ")) {
            // Keeps the first line that starts with remote; if no line does, the whole text stays
            // for the split below.
            host = host.lines().find { it.trim().startsWith("remote ") }?.trim() ?: host
            // Takes the token after the keyword, so "remote host 1194" yields "host"; with fewer
            // than two tokens the text is left as it was.
            host = host.split(Regex("\\s+")).filter { it.isNotBlank() }.let {
                if (it.size >= 2) it[1] else host
            }
        }

        if (host.contains("://")) host = host.substringAfter("://")
        if (host.contains("@")) host = host.substringAfter("@")
        if (host.contains("?")) host = host.substringBefore("?")
        if (host.contains("#")) host = host.substringBefore("#")
        if (host.contains("/")) host = host.substringBefore("/")
        // Text starting with a bracket keeps its colons, so a bracketed IPv6 literal with a port
        // is returned with the port still attached.
        if (host.contains(":") && !host.startsWith("[")) host = host.substringBefore(":")

        return host.trim()
    }
}
