/*
 * Groups menu items under a category id and name.
 */
package net.ralsavio.getprint.models

/**
 * The default list is new for each instance and can be filled after construction; equality and
 * hashCode include it, so they change as items are added.
 */
data class MenuCategory(
    val id: Int,
    val name: String,
    val items: MutableList<MenuItem> = ArrayList()
)
