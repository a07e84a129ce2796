/*
 * Holds one day's order figures as plain values: counts, money totals, first and last order text,
 * and payment and item breakdowns.
 */
package net.ralsavio.getprint.models

/**
 * The payments and items triples have no field names, so readers rely on position: String, then
 * Int, then Double.
 */
data class DaySummary(
    val date: String,
    val orders: Int,
    val total: Double,
    val average: Double,
    val deliveryFees: Double,
    val discounts: Double,
    val vouchers: Double,
    val points: Int,
    val firstOrder: String,
    val lastOrder: String,
    val deliveryCount: Int,
    val deliveryTotal: Double,
    val collectionCount: Int,
    val collectionTotal: Double,
    val payments: List<Triple<String, Int, Double>>,
    val cancelledCount: Int,
    val cancelledTotal: Double,
    val refunded: Double,
    val refundFailed: Int,
    val items: List<Triple<String, Int, Double>>
)
