/*
 * Order holds one order's stored fields and derives its read-only helpers from them each time they
 * are read, so results follow the current status, payment fields and clock. Payment helpers
 * normalise the method with lowercase and trim, while the status and service checks compare exact
 * strings. nextStatus defines the forward status path, and the companion functions turn any status
 * string, known or not, into a display label and a colour.
 */
package net.ralsavio.getprint.models

import java.util.Locale

/**
 * Domain model for a single order.
 */
data class Order(
    val id: Int,
    val orderNumber: String,
    val customerName: String,
    val customerPhone: String,
    val customerEmail: String,
    val serviceType: String,
    val status: String,              // "pending" | "confirmed" | "preparing" | "ready" | "out_for_delivery" | "delivered" | "cancelled"
    val paymentMethod: String,       // "cash" | "cash_on_delivery" | "card_machine" | "sumup" | "card" | "trustpay" | "voucher"
    val paymentStatus: String,
    val subtotal: Double,
    val deliveryFee: Double,
    val discountAmount: Double,
    val discountCode: String,
    val loyaltyPointsRedeemed: Int,
    val total: Double,
    val notes: String,
    val deliveryAddress: String,
    val scheduledTime: String,
    val createdAt: String,
    val items: List<OrderItem> = emptyList(),
    val needsAccept: Boolean = false,
    val acceptDeadlineMs: Long = 0L,
    val rejectReason: String = "",
    val refundStatus: String = "",
    val refundNote: String = "",
) {
    // ── Accept-countdown helpers ──────────────────────────────────────────

    /** Seconds left in the accept window; 0 = expired or not waiting. */
    val acceptSecondsLeft: Int
        get() = if (needsAccept && acceptDeadlineMs != 0L)
            ((acceptDeadlineMs - System.currentTimeMillis()) / 1000L)
                .toInt().coerceAtLeast(0)
        else 0

    // ── Payment / delivery helpers ────────────────────────────────────────

    val isCardPayment: Boolean
        get() = paymentMethod.lowercase().trim() in listOf("sumup", "card", "trustpay")

    /**
     * Exact, case-sensitive match, so "Delivery" or " delivery" counts as collection and changes
     * the path taken by nextStatus.
     */
    val isDelivery: Boolean get() = serviceType == "delivery"
    /**
     * Also exact-match, so "PAID" is treated as unpaid by paymentLabel and isPaidOnline.
     */
    val isPaid: Boolean     get() = paymentStatus == "paid"

    /**
     * Card methods depend on isPaid; unknown methods are upper-cased with underscores turned into
     * spaces, e.g. "bank_transfer" becomes "BANK TRANSFER".
     */
    val paymentLabel: String
        get() = when (paymentMethod.lowercase().trim()) {
            "sumup", "card", "trustpay" -> if (isPaid) "PAID BY CARD" else "CARD — NOT PAID YET"
            "voucher"                   -> "PAID BY VOUCHER"
            "cash_on_delivery", "cash"  -> "CASH"
            "card_machine"              -> "CARD MACHINE"
            else                        -> paymentMethod.uppercase().replace("_", " ")
        }

    /**
     * Cash and card-machine orders are never counted here, even when paid; vouchers count only
     * once paymentStatus is "paid".
     */
    val isPaidOnline: Boolean
        get() = isPaid && paymentMethod.lowercase().trim() in listOf("sumup", "card", "trustpay", "voucher")

    // ── Status helpers ────────────────────────────────────────────────────

    val displayStatus: String get() = statusLabel(status)

    /**
     * A "ready" collection order goes straight to "delivered", skipping "out_for_delivery";
     * delivered, cancelled and unknown statuses return null, meaning no further step.
     */
    val nextStatus: String?
        get() = when (status) {
            "pending"          -> "confirmed"
            "confirmed"        -> "preparing"
            "preparing"        -> "ready"
            "ready"            -> if (isDelivery) "out_for_delivery" else "delivered"
            "out_for_delivery" -> "delivered"
            else               -> null
        }

    /**
     * Null whenever nextStatus is null.
     */
    val nextStatusLabel: String? get() = nextStatus?.let { statusLabel(it) }

    companion object {
        /**
         * Unknown statuses only get their first character upper-cased, e.g. "on_hold" becomes
         * "On_hold".
         */
        fun statusLabel(s: String): String = when (s) {
            "pending"          -> "Pending"
            "confirmed"        -> "Confirmed"
            "preparing"        -> "Preparing"
            "ready"            -> "Ready"
            "out_for_delivery" -> "Out for Delivery"
            "delivered"        -> "Delivered"
            "cancelled"        -> "Cancelled"
            else               -> s.replaceFirstChar { it.uppercase() }
        }

        /**
         * Returns packed ARGB ints; toInt keeps the low 32 bits, so opaque colours come out
         * negative. Unknown statuses share the "delivered" colour.
         */
        fun statusColor(s: String): Int = when (s) {
            "pending"          -> 0xFFF59E0B.toInt()
            "confirmed"        -> 0xFF3B82F6.toInt()
            "preparing"        -> 0xFF8B5CF6.toInt()
            "ready"            -> 0xFF10B981.toInt()
            "out_for_delivery" -> 0xFF06B6D4.toInt()
            "delivered"        -> 0xFF6B7280.toInt()
            "cancelled"        -> 0xFFEF4444.toInt()
            else               -> 0xFF6B7280.toInt()
        }
    }
}
