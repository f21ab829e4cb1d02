/*
 * Renders the support chat and reads structured data out of support's messages. SupportChatScreen
 * collects SupportViewModel's state, starts the session for the chosen mode, and keeps the view
 * model's viewing flag and HefaVpnService.isSupportVisible in step with the screen's lifecycle.
 * Each message goes to MessageBubble, which runs parsePaymentCard and then parseCredentials on
 * support's text and draws a PaymentCard or CredentialsCard when one matches. Both parsers first
 * turn Persian and Arabic-Indic digits into ASCII, then work line by line on "label: value" text.
 * Applying credentials navigates to the login route and clears the whole back stack.
 */
package com.calrivio.vpn

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.calrivio.vpn.ui.components.PaymentCardMessage
import com.calrivio.vpn.ui.components.backIconContent
import com.calrivio.vpn.ui.components.copyIconContent
import com.calrivio.vpn.ui.components.loginButtonContent
import com.calrivio.vpn.ui.components.sendIconContent
import com.calrivio.vpn.ui.components.supportTopBarActions
import com.calrivio.vpn.ui.theme.hefaFont

/**
 * Tint used only for the READ receipt, so read messages look different from sent and delivered
 * ones, which share the grey tint.
 */
private val readTickColor = Color(0xFF34B7F1)

/** Username and password that support sent in a message. */
private data class ChatCredentials(val username: String, val password: String)

/**
 * Four groups of four digits, each optionally followed by one space or hyphen, with no digit
 * directly before or after; a run of 17 digits therefore never matches, while "1234-5678 1234
 * 5678" does.
 */
private val cardNumberRegex = Regex("(?<![0-9])[0-9]{4}[\\s-]?[0-9]{4}[\\s-]?[0-9]{4}[\\s-]?[0-9]{4}(?![0-9])")

/** Persian and Arabic-Indic digits to ASCII, so card numbers and amounts can be read. */
private fun String.toLatinDigits(): String = buildString(length) {
    // Digits are mapped by their offset from zero, so Persian '۵' becomes '0' + 5 = '5'; every
    // other character, including Latin digits, passes through unchanged and the length stays the
    // same.
    for (c in this@toLatinDigits) {
        append(
            when (c) {
                in '۰'..'۹' -> '0' + (c - '۰')
                in '٠'..'٩' -> '0' + (c - '٠')
                else -> c
            }
        )
    }
}

/** The part of "label: value" after the first colon, or null when the line has none. */
private fun String.valueAfterColon(): String? {
    // Both the ASCII colon and the full-width colon count, and only the first one splits, so "a:
    // b: c" yields "b: c".
    val index = indexOfFirst { it == ':' || it == '：' }
    // A colon followed only by spaces gives null as well, so callers can fall back to the whole
    // line.
    if (index < 0) return null
    return substring(index + 1).trim().takeIf { it.isNotEmpty() }
}

/**
 * Reads a card-to-card payment message from support: a 16-digit card number, and where present
 * the bank ("بانک"), the owner ("به نام" / "صاحب حساب"), the amount ("مبلغ", in toman) and the
 * remaining lines as the guide.
 */
private fun parsePaymentCard(text: String): PaymentCardMessage? {
    // Parsing runs on the normalized text, so the regex, the digit filters and the line matching
    // below all see ASCII digits.
    val normalized = text.toLatinDigits()
    // A message without a 16-digit card number is not a payment card, and the caller then tries
    // credentials instead.
    val match = cardNumberRegex.find(normalized) ?: return null
    // Separators are stripped, so "1234-5678 1234 5678" is stored as "1234567812345678" and that
    // is what gets copied.
    val cardNumber = match.value.filter { it.isDigit() }
    // Lines are trimmed and blank lines dropped, so the guide text below has no empty lines.
    val lines = normalized.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // Lines are tracked by their content, so a line repeated word for word counts as used
    // everywhere it appears.
    val used = mutableSetOf<String>()

    // Each call claims the first line not yet used that contains any key, so a later lookup cannot
    // take a line an earlier one already took.
    fun lineWith(vararg keys: String): String? =
        lines.firstOrNull { line -> line !in used && keys.any { line.contains(it) } }?.also { used.add(it) }

    // The card number's own line is claimed first, so a line like "card of bank X: 1234…" is not
    // taken as the bank line or left in the guide.
    lines.firstOrNull { it.contains(match.value) }?.let { used.add(it) }
    val bankLine = lineWith("بانک")
    // The owner lookup runs after the bank lookup, so a line that has both "بانک" and an owner key
    // becomes the bank line and is not checked again.
    val ownerLine = lineWith("به نام", "صاحب حساب", "صاحب کارت", "نام دارنده", "دارنده")
    val amountLine = lineWith("مبلغ")

    // Without a colon the whole line is the bank name: "بانک: X" gives "X", "بانک X" gives "بانک
    // X"; with no bank line the name is empty and PaymentCard shows its title instead.
    val bankName = bankLine?.let { it.valueAfterColon() ?: it } ?: ""
    // Without a colon, the text after "به نام" is used; when the line matched a different key,
    // substringAfter falls back to the whole line.
    val ownerName = ownerLine?.let { line ->
        line.valueAfterColon() ?: line.substringAfter("به نام", line).trim()
    } ?: ""
    // Every digit in the value is joined, so "مبلغ: 250,000 تومان" gives 250000; no digits, or too
    // many for a Long, give 0, and PaymentCard then hides the amount.
    val amountToman = amountLine
        ?.let { (it.valueAfterColon() ?: it).filter { c -> c.isDigit() } }
        ?.toLongOrNull() ?: 0L
    // Whatever was not claimed as card, bank, owner or amount line becomes the guide, in its
    // original order.
    val guideText = lines.filter { it !in used }.joinToString("\n")
    return PaymentCardMessage(bankName, ownerName, cardNumber, amountToman, guideText)
}

/** Reads "نام کاربری: …" and "رمز عبور: …" (or their English names) from a support message. */
private fun parseCredentials(text: String): ChatCredentials? {
    // Lines are trimmed but blank ones are kept, since only the first line containing a key is
    // read.
    val lines = text.toLatinDigits().lines().map { it.trim() }
    // Keys match case-insensitively anywhere in the line, and only the first word after the colon
    // is kept: "username: user42 (copy)" gives "user42". If the first matching line has no value
    // after a colon, the lookup gives null.
    fun valueFor(vararg keys: String): String? = lines
        .firstOrNull { line -> keys.any { line.contains(it, ignoreCase = true) } }
        ?.valueAfterColon()
        ?.split(' ', '\t')
        ?.firstOrNull { it.isNotBlank() }
    // Both values are required; a message with only a username or only a password yields null and
    // shows no credentials card.
    val username = valueFor("نام کاربری", "یوزرنیم", "username", "user name") ?: return null
    val password = valueFor("رمز عبور", "کلمه عبور", "پسورد", "password") ?: return null
    return ChatCredentials(username, password)
}

/** A card number in groups of four, for display. */
private fun formatCardNumber(cardNumber: String): String = cardNumber.chunked(4).joinToString(" - ")

/**
 * The support chat, for mode "user" (a logged-in account) or "guest". It runs SupportViewModel's
 * session while shown, tells it when the chat is on screen (read receipts) and marks
 * HefaVpnService.isSupportVisible so no chat notification is raised meanwhile. Support's messages
 * may carry a payment card (with copy) or login credentials, which a guest can apply to the login
 * screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportChatScreen(navController: NavController, mode: String) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val supportViewModel: SupportViewModel = viewModel()
    // Any mode other than "user" is treated as "guest", so an unknown route argument still opens a
    // working chat.
    val chatMode = if (mode == "user") "user" else "guest"
    val isGuest = chatMode == "guest"

    val supportState by supportViewModel.supportState.collectAsState()
    val isSending by supportViewModel.isSending.collectAsState()
    // The draft survives configuration changes and process recreation through rememberSaveable; it
    // is cleared only after a send.
    var messageText by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Keyed on chatMode, so the session is started again if the mode changes while the screen
    // stays in composition.
    LaunchedEffect(chatMode) {
        supportViewModel.initSupport(chatMode)
        // initSupport resets the viewing flag, so it is set again when the chat is already on
        // screen; later changes come from the lifecycle observer below.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            supportViewModel.setChatViewing(true)
        }
    }

    // The observer follows the screen's lifecycle: backgrounding the app pauses read receipts and
    // lets chat notifications show again, and resuming restores both.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    HefaVpnService.isSupportVisible = true
                    supportViewModel.setChatViewing(true)
                }
                Lifecycle.Event.ON_PAUSE -> {
                    HefaVpnService.isSupportVisible = false
                    supportViewModel.setChatViewing(false)
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The block must return a DisposableEffectResult, and this value is that result, disposed
        // when the lifecycle owner changes or the screen leaves composition.
        ObserverDisposable(lifecycleOwner, observer)
    }

    // This covers entry and exit of the screen itself, apart from pause and resume; the session is
    // stopped only when the chat leaves composition.
    DisposableEffect(supportViewModel) {
        HefaVpnService.isSupportVisible = true
        // The visibility and viewing flags are cleared before the session stops, so no message
        // arriving in between is marked read for a screen that is closing.
        onDispose {
            HefaVpnService.isSupportVisible = false
            supportViewModel.setChatViewing(false)
            supportViewModel.stopSupport()
        }
    }

    // Messages and the user name exist only in Success; Idle, Loading and Error give an empty list
    // and no name.
    val messages = (supportState as? SupportState.Success)?.messages ?: emptyList()
    val userName = (supportState as? SupportState.Success)?.userName

    // Runs whenever the count changes, such as a new message or the first load, and jumps to the
    // last index, for example to index 9 when there are 10 messages; with none it does nothing.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    // popBackStack returns false when there is nothing to go back to, as when the chat was the
    // first destination, and then the hosting Activity is finished.
    val onBack: () -> Unit = {
        if (!navController.popBackStack()) {
            (context as? android.app.Activity)?.finish()
        }
    }
    // Shows a short "copied" toast after each copy, because setting the clipboard gives no visible
    // feedback of its own.
    val onCopy: (String) -> Unit = { value ->
        clipboard.setText(AnnotatedString(value))
        Toast.makeText(context, "کپی شد", Toast.LENGTH_SHORT).show()
    }
    // Only a guest applies credentials: the login screen opens with them filled in and shows its
    // "credentials applied" dialog. The chat and everything below it leave the back stack.
    val onApplyCredentials: (ChatCredentials) -> Unit = { credentials ->
        navController.navigate(
            "login?username=${Uri.encode(credentials.username)}&password=${Uri.encode(credentials.password)}"
        ) {
            popUpTo(navController.graph.id) { inclusive = true }
        }
    }
    // The trimmed text is what gets sent, so "  hi " goes out as "hi"; the field is cleared only
    // when a message was handed to the view model.
    val onSend: () -> Unit = {
        val text = messageText.trim()
        if (text.isNotEmpty() && !isSending) {
            supportViewModel.sendMessage(chatMode, text)
            messageText = ""
        }
    }

    val screenTitle = if (isGuest) "پشتیبانی (مهمان)" else "پشتیبانی آنلاین"
    // Only the newest support message is checked, so the banner disappears once support sends
    // anything after the credentials.
    val latestCredentials = if (isGuest) {
        messages.lastOrNull { it.senderType == "admin" }?.let { parseCredentials(it.displayContent) }
    } else {
        null
    }

    // The whole screen is laid out right to left whatever the device locale; MessageBubble's Start
    // and End and CopyableRow's left-to-right override rely on this.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                if (supportState is SupportState.Success) {
                    TopAppBar(
                        title = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                ComposableSingletonsSupportChatScreen.logoContent()
                                Spacer(Modifier.width(10.dp))
                                Column {
                                    Text(
                                        text = screenTitle,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = hefaFont
                                    )
                                    // The subtitle line is left out when the account name is null
                                    // or blank, so the title stays centred on its own.
                                    if (!userName.isNullOrBlank()) {
                                        Text(
                                            text = userName,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 11.sp,
                                            fontFamily = hefaFont
                                        )
                                    }
                                }
                            }
                        },
                        navigationIcon = {
                            IconButton(
                                onClick = onBack,
                                content = ComposableSingletonsSupportChatScreen.backArrowIconContent
                            )
                        },
                        actions = ComposableSingletonsSupportChatScreen.headsetTopBarActions,
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
                    )
                } else {
                    // While connecting or after an error: the plain bar, without the online badge.
                    TopAppBar(
                        title = {
                            Text(text = screenTitle, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = hefaFont)
                        },
                        navigationIcon = {
                            IconButton(onClick = onBack, content = backIconContent)
                        },
                        actions = supportTopBarActions,
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
                    )
                }
            },
            bottomBar = {
                Column(
                    modifier = Modifier
                        .navigationBarsPadding()
                        .imePadding()
                ) {
                    // Pinned above the input, so it stays visible after the credentials message
                    // scrolls off screen.
                    if (latestCredentials != null) {
                        CredentialsBanner(onApply = { onApplyCredentials(latestCredentials) })
                    }
                    // Input is disabled outside Success, as there is no session to send to while
                    // loading or after an error.
                    ChatInputBar(
                        text = messageText,
                        onTextChange = { messageText = it },
                        isSending = isSending,
                        enabled = supportState is SupportState.Success,
                        onSend = onSend
                    )
                }
            }
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // Idle and Loading share the spinner; Retry calls initSupport again with the same
                // mode.
                when (val state = supportState) {
                    is SupportState.Idle, is SupportState.Loading -> ChatLoading()
                    is SupportState.Error -> ChatError(
                        message = state.message,
                        onRetry = { supportViewModel.initSupport(chatMode) }
                    )
                    is SupportState.Success -> {
                        // An open session with no messages shows the greeting in place of an empty
                        // list.
                        if (messages.isEmpty()) {
                            ChatEmpty(isGuest)
                        } else {
                            Column(modifier = Modifier.fillMaxSize()) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 6.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Surface(
                                        shape = RoundedCornerShape(50),
                                        color = Color(0xFF10B981).copy(alpha = 0.1f),
                                        content = ComposableSingletonsSupportChatScreen.onlineBadgeContent
                                    )
                                }
                                LazyColumn(
                                    state = listState,
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Messages are keyed by id so each bubble's remembered parse
                                    // and date stay with its message when the list grows; Compose
                                    // requires these keys to be unique within the list.
                                    items(messages, key = { it.id }) { message ->
                                        MessageBubble(
                                            message = message,
                                            isGuest = isGuest,
                                            onCopy = onCopy,
                                            onApplyCredentials = onApplyCredentials
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Full-screen spinner with a "connecting to support" line, shown until the session reaches Success
 * or Error.
 */
@Composable
private fun ChatLoading() {
    val text = "در حال اتصال به پشتیبانی..."
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(14.dp))
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, fontFamily = hefaFont)
    }
}

/**
 * Shows the state's error message centred, with one retry button that runs whatever onRetry was
 * given.
 */
@Composable
private fun ChatError(message: String, onRetry: () -> Unit) {
    val retryLabel = "تلاش مجدد"
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = Icons.Default.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.error
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = message,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontFamily = hefaFont,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(18.dp))
        Button(onClick = onRetry, shape = RoundedCornerShape(12.dp)) {
            Text(retryLabel, fontWeight = FontWeight.Bold, fontFamily = hefaFont)
        }
    }
}

/**
 * The greeting differs by mode: the guest version adds that support can help with buying a
 * subscription.
 */
@Composable
private fun ChatEmpty(isGuest: Boolean) {
    val text = if (isGuest) {
        "سلام! سوال یا درخواست خود را بنویسید.\nبرای خرید اشتراک یا دریافت راهنمایی، پشتیبانی در اسرع وقت پاسخ می‌دهد."
    } else {
        "سلام! سوال یا مشکل خود را بنویسید.\nپشتیبانی در اسرع وقت پاسخ می‌دهد."
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(
            painter = painterResource(R.drawable.hefa_logo),
            contentDescription = null,
            modifier = Modifier.size(72.dp)
        )
        Spacer(Modifier.height(12.dp))
        Surface(
            shape = RoundedCornerShape(50),
            color = Color(0xFF10B981).copy(alpha = 0.1f),
            content = ComposableSingletonsSupportChatScreen.onlineBadgeContent
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontFamily = hefaFont,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp
        )
    }
}

/** The message field (with its clear key) and the send button. */
@Composable
private fun ChatInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    isSending: Boolean,
    enabled: Boolean,
    onSend: () -> Unit
) {
    // Sending needs an open session, no send in flight and non-blank text; onSend in
    // SupportChatScreen applies the same rules again.
    val canSend = enabled && !isSending && text.isNotBlank()
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier.weight(1f),
                enabled = enabled,
                placeholder = ComposableSingletonsSupportChatScreen.messagePlaceholder,
                trailingIcon = if (text.isNotEmpty()) {
                    { IconButton(onClick = { onTextChange("") }, content = ComposableSingletonsSupportChatScreen.clearTextIconContent) }
                } else {
                    // The clear key shows only while there is text, since clearing an empty field
                    // would do nothing.
                    null
                },
                textStyle = TextStyle(
                    fontSize = 15.sp,
                    fontFamily = hefaFont,
                    textDirection = TextDirection.ContentOrRtl
                ),
                maxLines = 5,
                shape = RoundedCornerShape(22.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant
                )
            )
            Spacer(Modifier.width(8.dp))
            // The circle stays visible but fades to 40% alpha when sending is not possible, so the
            // button keeps its place.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        if (canSend) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // While a send is in flight the spinner replaces the button, so it cannot be
                // tapped a second time.
                if (isSending) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    IconButton(onClick = onSend, enabled = canSend, content = sendIconContent)
                }
            }
        }
    }
}

/** Pinned above the input for a guest while support's latest message carries credentials. */
@Composable
private fun CredentialsBanner(onApply: () -> Unit) {
    val text = "مشخصات ورود شما از طرف پشتیبانی ارسال شد"
    Surface(color = Color(0xFF0077B6).copy(alpha = 0.12f)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Key, contentDescription = null, tint = Color(0xFF0077B6), modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                fontFamily = hefaFont
            )
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = onApply,
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0077B6)),
                content = ComposableSingletonsSupportChatScreen.bannerLoginButtonContent
            )
        }
    }
}

/**
 * One message: the user's own on the right (start, right to left), support's on the left. Under
 * the text: the Persian date and, on the user's own messages, the receipt ticks (one grey tick
 * sent, two grey delivered, two blue read).
 */
@Composable
private fun MessageBubble(
    message: TicketMessage,
    isGuest: Boolean,
    onCopy: (String) -> Unit,
    onApplyCredentials: (ChatCredentials) -> Unit
) {
    // Any sender type other than "admin" counts as the user's own, so only support's messages are
    // parsed for cards or credentials.
    val isMine = message.senderType != "admin"
    val text = message.displayContent
    // Parsing is remembered per text, so it does not run again on every recomposition of the same
    // bubble.
    val paymentCard = if (!isMine) remember(text) { parsePaymentCard(text) } else null
    // A payment card takes precedence: a message parsed as a card never also shows a credentials
    // card.
    val credentials = if (!isMine && paymentCard == null) remember(text) { parseCredentials(text) } else null
    val bubbleColor = if (isMine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    val textColor = if (isMine) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
    // The small corner marks the sender; under the screen's right-to-left layout bottomStart is
    // the lower right, so the user's bubbles point right and support's point left.
    val bubbleShape = if (isMine) {
        RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomStart = 4.dp, bottomEnd = 18.dp)
    } else {
        RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomStart = 18.dp, bottomEnd = 4.dp)
    }
    // Remembered per timestamp, so the Persian date is not computed again on each recomposition.
    val dateText = remember(message.createdAt) { PersianDateHelper.toPersianDate(message.createdAt) }

    // Start is the right side in this right-to-left screen, so the user's messages sit on the
    // right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMine) Arrangement.Start else Arrangement.End
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(bubbleColor, bubbleShape)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // When a card is found, the raw text is not shown: its lines not read as card fields
            // appear inside PaymentCard as the guide.
            if (paymentCard != null) {
                PaymentCard(card = paymentCard, onCopy = onCopy)
            } else if (text.isNotBlank()) {
                Text(
                    text = text.ensureRtl(),
                    style = TextStyle(
                        color = textColor,
                        fontSize = 14.sp,
                        fontFamily = hefaFont,
                        lineHeight = 22.sp,
                        textDirection = TextDirection.ContentOrRtl
                    )
                )
            }
            // Credentials are shown under the message text, not in place of it.
            if (credentials != null) {
                Spacer(Modifier.height(8.dp))
                CredentialsCard(
                    credentials = credentials,
                    canApply = isGuest,
                    onCopy = onCopy,
                    onApply = { onApplyCredentials(credentials) }
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = dateText,
                    color = textColor.copy(alpha = 0.6f),
                    fontSize = 10.sp,
                    fontFamily = hefaFont
                )
                // Only the user's own messages carry receipt ticks, since their status describes
                // support's side.
                if (isMine) {
                    Spacer(Modifier.width(4.dp))
                    ReceiptTicks(message.receiptStatus)
                }
            }
        }
    }
}

/**
 * Maps the receipt status to an icon, a tint and a spoken description; because the when has no
 * else branch, a new MessageReceiptStatus value must get a branch here.
 */
@Composable
private fun ReceiptTicks(status: MessageReceiptStatus) {
    val (icon, tint, description) = when (status) {
        MessageReceiptStatus.SENT -> Triple(Icons.Default.Done, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f), "ارسال شد")
        MessageReceiptStatus.DELIVERED -> Triple(Icons.Default.DoneAll, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f), "تحویل داده شد")
        MessageReceiptStatus.READ -> Triple(Icons.Default.DoneAll, readTickColor, "خوانده شد")
    }
    Icon(imageVector = icon, contentDescription = description, modifier = Modifier.size(16.dp), tint = tint)
}

/** A copyable value row: label, value (left to right) and the copy key. */
@Composable
private fun CopyableRow(label: String, value: String, displayValue: String, onCopy: (String) -> Unit) {
    // The value is copied as given, while displayValue is only what is drawn, so the card number
    // is copied as 16 plain digits but shown in groups.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontFamily = hefaFont
        )
        Spacer(Modifier.width(6.dp))
        // Card numbers and usernames are Latin text, so this one Text is laid out left to right
        // inside the right-to-left row and its digits keep their order.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Text(
                text = displayValue,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = hefaFont,
                textAlign = TextAlign.End
            )
        }
        IconButton(onClick = { onCopy(value) }, modifier = Modifier.size(36.dp), content = copyIconContent)
    }
}

/** Support's card-to-card payment details, with the card number to copy. */
@Composable
private fun PaymentCard(card: PaymentCardMessage, onCopy: (String) -> Unit) {
    // Fallback heading, "card-to-card payment details", used when no bank name was found.
    val title = "اطلاعات پرداخت کارت به کارت"
    val cardLabel = "شماره کارت:"
    val ownerLabel = "به نام:"
    val amountLabel = "مبلغ:"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
            .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.3f), RoundedCornerShape(14.dp))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.CreditCard, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                text = card.bankName.ifBlank { title },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = hefaFont
            )
        }
        Spacer(Modifier.height(8.dp))
        // For "1234567812345678" the row shows "1234 - 5678 - 1234 - 5678" but copies the plain
        // digits.
        CopyableRow(
            label = cardLabel,
            value = card.cardNumber,
            displayValue = formatCardNumber(card.cardNumber),
            onCopy = onCopy
        )
        if (card.ownerName.isNotBlank()) {
            Text(
                text = "$ownerLabel ${card.ownerName}",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontFamily = hefaFont
            )
        }
        // An amount of 0 means none was found or it could not be read, so the line is left out.
        if (card.amountToman > 0) {
            Spacer(Modifier.height(4.dp))
            // "%,d" groups digits with the default locale's separator, so 250000 becomes "250,000"
            // under an English locale before toPersianNumbers is applied.
            Text(
                text = "$amountLabel ${"%,d".format(card.amountToman).toPersianNumbers()} تومان",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = hefaFont
            )
        }
        // The divider and guide are drawn only when lines remained after the card, bank, owner and
        // amount lines were taken.
        if (card.guideText.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            Spacer(Modifier.height(6.dp))
            Text(
                text = card.guideText.ensureRtl(),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = hefaFont,
                    lineHeight = 20.sp,
                    textDirection = TextDirection.ContentOrRtl
                )
            )
        }
    }
}

/** Login credentials from support, to copy, and for a guest to apply on the login screen. */
@Composable
private fun CredentialsCard(
    credentials: ChatCredentials,
    canApply: Boolean,
    onCopy: (String) -> Unit,
    onApply: () -> Unit
) {
    // Values are shown exactly as parsed, which is only the first word after each label, and
    // copied as shown.
    val usernameLabel = "نام کاربری:"
    val passwordLabel = "رمز عبور:"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
            .padding(10.dp)
    ) {
        CopyableRow(usernameLabel, credentials.username, credentials.username, onCopy)
        CopyableRow(passwordLabel, credentials.password, credentials.password, onCopy)
        // Only guests may apply credentials, because applying them clears the back stack and opens
        // the login screen; a logged-in user can still copy both values.
        if (canApply) {
            Spacer(Modifier.height(6.dp))
            Button(
                onClick = onApply,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0077B6)),
                content = loginButtonContent
            )
        }
    }
}
