package br.com.fenrenex.drive.data

import br.com.fenrenex.drive.R

fun deliveryError(recipient: String, amount: String, expected: Int): Int? {
    if (recipient.isBlank()) return R.string.runtime_delivery_recipient_required
    val value = amount.toIntOrNull()
    return when {
        value == null -> R.string.runtime_delivery_amount_invalid
        // Both bounds are inclusive: zero and exactly the expected amount pass, but negatives
        // fail.
        value !in 0..expected -> R.string.runtime_delivery_amount_range
        else -> null
    }
}
