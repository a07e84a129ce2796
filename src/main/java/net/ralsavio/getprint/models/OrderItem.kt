package net.ralsavio.getprint.models

/**
 * Options and category default to empty, so callers may omit them.
 */
data class OrderItem(
    val id: Int, val itemName: String, val quantity: Int, val unitPrice: Double,
    val totalPrice: Double, val notes: String,
    val options: List<OrderItemOption> = emptyList(),
    /** Name of the menu category the item belongs to. */
    val categoryName: String = ""
)
