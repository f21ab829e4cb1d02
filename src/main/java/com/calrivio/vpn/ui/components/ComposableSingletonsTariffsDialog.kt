/*
 * Supplies fixed composable lambdas for a tariff dialog: a close icon, a retry button body, three
 * category headers and two previews of one sample Tariff. The previews and headers pass their
 * content through CategoryHeader and TariffCard. The header values carry a LazyItemScope receiver,
 * so they fit item blocks of a lazy list. retryButtonContent needs a RowScope, such as a button's
 * content. The two previews build the same layout and differ only in that tariffPreviewContent
 * forces right-to-left direction.
 */
package com.calrivio.vpn.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrivio.vpn.Tariff
import com.calrivio.vpn.ui.theme.hefaFont

/**
 * The Persian content description gives screen readers a label. The onSurface tint follows the
 * active color scheme.
 */
val closeIconContent: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close,
            "بستن",
            Modifier.size(20.dp),
            MaterialTheme.colorScheme.onSurface
        )
    }

/**
 * This preview inherits the ambient layout direction. Under a left-to-right locale,
 * Alignment.Start therefore puts the Persian text on the left edge.
 */
val tariffPreviewColumn: @Composable () -> Unit = @Composable {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // CategoryHeader receives a title string and an icon vector, here the Group icon.
            CategoryHeader("تعرفه‌ی یک‌ماهه بدون محدودیت کاربر مخصوص همه‌ی اپراتورها 😎", Icons.Default.Group)
            // Tariff is built from positional arguments: 1, null, a title, a price of 150_000, a
            // currency word, a description of three lines joined by \n, and badge text.
            TariffCard(
                Tariff(
                    1, null,
                    "اشتراک ۱ ماهه وی‌آی‌پی",
                    150_000,
                    "تومان",
                    "سرعت فوق‌العاده تا ۱۰ گیگابیت بر ثانیه\nپشتیبانی از کلیه اپراتورها\nبدون قطعی و آی‌پی اختصاصی",
                    "پیشنهاد ویژه"
                )
            )
        }
    }

// Same sample tariff layout, laid out right-to-left
val tariffPreviewContent: @Composable () -> Unit = @Composable {
    // Providing Rtl makes Start resolve to the right edge for everything inside, including
    // CategoryHeader and TariffCard. It also flips any AutoMirrored icons those components draw.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // This is the same header text and Group icon as tariffPreviewColumn and
            // unlimitedUsersHeader.
            CategoryHeader(
                "تعرفه‌ی یک‌ماهه بدون محدودیت کاربر مخصوص همه‌ی اپراتورها 😎",
                Icons.Default.Group
            )
            TariffCard(
                Tariff(
                    1, null,
                    "اشتراک ۱ ماهه وی‌آی‌پی",
                    150_000,
                    "تومان",
                    "سرعت فوق‌العاده تا ۱۰ گیگابیت بر ثانیه\nپشتیبانی از کلیه اپراتورها\nبدون قطعی و آی‌پی اختصاصی",
                    "پیشنهاد ویژه"
                )
            )
        }
    }
}

/**
 * The RowScope receiver places the icon, the 8 dp gap and the label side by side in the caller's
 * row. Black tint and black text stay fixed regardless of theme.
 */
val retryButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.Refresh,
            null,
            Modifier.size(18.dp),
            Color.Black
        )
        // The fully qualified name is needed because Spacer is not imported in this file.
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        // The 13.5 sp size is a fractional value, slightly larger than loginButtonContent's 13 sp
        // label.
        Text("تلاش مجدد",
            color         = Color.Black,
            fontSize      = 13.5.sp,
            fontWeight    = FontWeight.Bold,
            fontFamily    = hefaFont
        )
    }

/**
 * The header text matches the previews exactly, so a change to one should be mirrored in the
 * others.
 */
val unlimitedUsersHeader: @Composable LazyItemScope.() -> Unit = @Composable {
            CategoryHeader(
                "تعرفه‌ی یک‌ماهه بدون محدودیت کاربر مخصوص همه‌ی اپراتورها 😎",
                Icons.Default.Group
            )
        }

/**
 * This header is paired with the AllInclusive icon.
 */
val unlimitedVolumeHeader: @Composable LazyItemScope.() -> Unit = @Composable {
            CategoryHeader(
                "تعرفه‌های یک‌ماهه حجم نامحدود مخصوص همه‌ی اپراتورها 💣",
                Icons.Default.AllInclusive
            )
        }

/**
 * This header uses the Star icon and a shorter title than the other two headers.
 */
val otherTariffsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        CategoryHeader(
            "سایر تعرفه‌ها 🌟",
            Icons.Default.Star
        )
    }
