/*
 * Names an option set and whether it is available.
 */
package net.ralsavio.getprint.models

/**
 * isAvailable is mutable, so the flag can be switched on an existing instance.
 */
data class OptionSet(
    val id: Int,
    val name: String,
    var isAvailable: Boolean
)
