/*
 * Shows a full-screen-ish Compose dialog listing tariffs from TariffViewModel, with right-to-left
 * layout forced for all of its content. TariffsDialog collects the view model's uiState and
 * switches among a list, an error panel with retry, and a spinner. The Success branch hands its
 * tariffs to TariffList, which splits them into up to three category sections, each a header item
 * followed by TariffCard items. TariffCard renders one tariff's title, optional badge, description
 * lines and price. The dialog starts the fetch itself, and results come back only through uiState.
 */
package com.calrivio.vpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calrivio.vpn.Tariff
import com.calrivio.vpn.TariffUiState
import com.calrivio.vpn.TariffViewModel
import com.calrivio.vpn.ui.theme.hefaFont

/**
 * Fetches the tariffs each time it opens. Tariffs are grouped by category: "unlimited_users",
 * "unlimited_volume", and every other value (or none) under the other-tariffs header.
 */
@Composable
fun TariffsDialog(onDismiss: () -> Unit) {
    // viewModel() takes the instance from the nearest ViewModelStoreOwner rather than the dialog,
    // so the same instance and its last state may be reused when the dialog opens again.
    val viewModel: TariffViewModel = viewModel()
    // The delegated read makes the dialog recompose whenever uiState emits a new value.
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on Unit, the effect runs once when the dialog enters composition and is not restarted
    // by recomposition; the retry button below calls the same fetch.
    LaunchedEffect(Unit) { viewModel.fetchTariffs() }

    // Turning off the platform default width lets the Surface's fractional size (94% of width, 85%
    // of height) take effect instead of the platform's usual dialog width limit.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Rtl flips Row order and start/end for everything inside: the header's 20.dp start
        // padding lands on the right, the close button sits at the left, and TextAlign.End on the
        // price means the left edge.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.94f)
                    .fillMaxHeight(0.85f),
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 20.dp, end = 8.dp, top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weight 1f gives the title all width left after the close button, pushing
                        // the button to the row's far end.
                        Text(
                            "تعرفه‌ها",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = hefaFont
                        )
                        IconButton(onClick = onDismiss, content = closeIconContent)
                    }

                    // Binding uiState to a local val allows the smart casts in the is-branches,
                    // which a delegated property does not.
                    when (val state = uiState) {
                        is TariffUiState.Success -> TariffList(state.tariffs)
                        is TariffUiState.Error -> Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                state.message,
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                                fontFamily = hefaFont
                            )
                            Spacer(Modifier.height(16.dp))
                            // Retry calls fetchTariffs again, and this panel stays until uiState
                            // moves to another state.
                            Button(
                                onClick = { viewModel.fetchTariffs() },
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                                content = retryButtonContent
                            )
                        }
                        // Idle lasts only until the fetch above starts, so it shows as loading too.
                        else -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TariffList(tariffs: List<Tariff>) {
    // An empty Success list gets a single centred message here instead of empty sections, and the
    // return skips building the LazyColumn.
    if (tariffs.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                "در حال حاضر تعرفه‌ای موجود نیست",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontFamily = hefaFont
            )
        }
        return
    }
    // Each filter keeps the incoming order within its category, and a tariff matches exactly one
    // of the three lists, so none is shown twice; a null category equals neither string and lands
    // in others. Example: categories [unlimited_volume, null, unlimited_users] give one tariff in
    // each list.
    val unlimitedUsers = tariffs.filter { it.category == "unlimited_users" }
    val unlimitedVolume = tariffs.filter { it.category == "unlimited_volume" }
    val others = tariffs.filter { it.category != "unlimited_users" && it.category != "unlimited_volume" }

    // spacedBy puts 12.dp between every pair of items, including between a header and its first
    // card, while contentPadding insets the whole scrolling content by 16.dp.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A section is emitted only when its list is non-empty, so no header appears alone, and
        // sections always appear in the order users, volume, others whatever the input order.
        if (unlimitedUsers.isNotEmpty()) {
            item(content = unlimitedUsersHeader)
            items(unlimitedUsers) { TariffCard(it) }
        }
        if (unlimitedVolume.isNotEmpty()) {
            item(content = unlimitedVolumeHeader)
            items(unlimitedVolume) { TariffCard(it) }
        }
        if (others.isNotEmpty()) {
            item(content = otherTariffsHeader)
            items(others) { TariffCard(it) }
        }
    }
}

@Composable
fun CategoryHeader(text: String, icon: ImageVector) {
    // The tinted background is applied before the padding, so the rounded 10% primary fill covers
    // the padded area as well as the icon and text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription marks the icon as decorative for accessibility services; the
        // text beside it carries the meaning.
        Icon(icon, null, Modifier.size(20.dp), MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text(
            text,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = hefaFont
        )
    }
}

/**
 * Each line of the description is shown as its own feature row.
 */
@Composable
fun TariffCard(tariff: Tariff) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tariff.title,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = hefaFont
                )
                // The badge is drawn only when it is non-null and not blank, so an empty or
                // whitespace-only badge leaves the title alone in the row.
                tariff.badge?.takeIf { it.isNotBlank() }?.let { badge ->
                    Text(
                        badge,
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.secondary, RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.onSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = hefaFont
                    )
                }
            }

            // lines() splits on \n, \r\n or \r; blank lines are dropped and each remaining line is
            // trimmed, so "Fast\n\n  Secure " yields two rows, "Fast" and "Secure". A null
            // description adds nothing, leaving only the 12.dp spacer above the price.
            tariff.description?.lines()?.filter { it.isNotBlank() }?.forEach { line ->
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CheckCircle, null, Modifier.size(14.dp), MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        line.trim(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontFamily = hefaFont
                    )
                }
            }

            // This fixed spacer separates the price from the feature rows, or from the title row
            // when there are none.
            Spacer(Modifier.height(12.dp))
            // The price text is getFormattedPrice() followed by the currency, with a fixed label
            // used when currency is null. Under the Rtl layout, TextAlign.End together with full
            // width places the price at the card's left edge.
            Text(
                "${tariff.getFormattedPrice()} ${tariff.currency ?: "تومان"}",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.End,
                fontFamily = hefaFont
            )
        }
    }
}
