package net.ralsavio.getprint.models

// === DATOS DE MENÚ ===
data class OptionSet(
    val id: Int,
    val name: String,
    var isAvailable: Boolean
)
