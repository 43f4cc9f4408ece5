package com.galdeza.restaurante.data

// Comanda enviada: impresora objetivo, líneas y resultado de impresión
data class ComandaEnviada(
    val code: String,
    val description: String?,
    val printer: String?,
    val items: List<ComandaItem>,
    val printed: Boolean = false,
    val printError: String? = null
)
