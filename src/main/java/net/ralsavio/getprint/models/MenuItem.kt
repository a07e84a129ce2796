/*
 * Describes one menu item with its price, category and availability.
 */
package net.ralsavio.getprint.models

/**
 * The three availability flags are var, so they can be toggled in place; as data class properties
 * they count in equality and hashing.
 */
data class MenuItem(
    val id: Int,
    val name: String,
    val description: String,
    val price: Double,
    val categoryId: Int,
    val categoryName: String,
    var isAvailable: Boolean,
    var isAvailableDelivery: Boolean,
    var isAvailableCollection: Boolean
)
