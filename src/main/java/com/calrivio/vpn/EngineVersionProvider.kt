package com.calrivio.vpn

import libv2ray.Libv2ray

/**
 * رابطی برای برگرداندن نسخه‌ها و مشخصات موتورهای پردازش رمزگذاری شبکه
 * (مانند Xray، Sing-Box و OpenVPN Core) به اضافه برنامه.
 */
object EngineVersionProvider {

    /**
     * مدل داده جهت نگهداری اطلاعات مربوط به نسخه‌های برنامه و موتورهای زیرساخت شبکه.
     */
    data class AppEngineVersions(
        val appVersionName: String = "1.3.0",
        val appVersionCode: Int = 4,
        val openVpnVersion: String = "OpenVPN 3 Core (3.12)",
        val xrayVersion: String,
        val singBoxVersion: String
    )

    /**
     * دریافت نسخه هسته Xray از کتابخانه libv2ray با هندلینگ امن خطای زمان اجرا.
     * در صورت بروز هرگونه کرش یا Exception در باینری بومی، مقدار مناسب فارسی برگردانده خواهد شد.
     */
    val xrayVersion: String
        get() = try {
            // Throwable is caught, not just Exception, so an Error such as UnsatisfiedLinkError
            // from the native library also yields the fallback.
            val version = Libv2ray.checkVersionX()
            // A null or blank version gets the same fallback text as a failed call; otherwise
            // surrounding whitespace is trimmed.
            if (version.isNullOrBlank()) "نامشخص" else version.trim()
        } catch (e: Throwable) {
            "نامشخص"
        }

    /**
     * نسخه ثابت هسته Sing-Box.
     */
    val singBoxVersion: String
        get() = "Sing-Box 1.14 (سفارشی)"

    /**
     * جمع‌آوری آبجکت کامل اطلاعات نسخه‌ها.
     */
    val allVersions: AppEngineVersions
        get() = AppEngineVersions(
            appVersionName = "1.3.0",
            appVersionCode = 4,
            openVpnVersion = "OpenVPN 3 Core (3.12)",
            xrayVersion = xrayVersion,
            singBoxVersion = singBoxVersion
        )
}
