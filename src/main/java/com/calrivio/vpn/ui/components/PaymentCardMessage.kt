/*
 * Bundles bank, owner and card details with an amount and guide text.
 */
package com.calrivio.vpn.ui.components

data class PaymentCardMessage(
    val bankName: String,
    val ownerName: String,
    val cardNumber: String,
    val amountToman: Long,
    val guideText: String
)
