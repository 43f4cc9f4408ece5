/*
 * Pairs a waytopayCorrelative number with the totalPagado amount as a Double.
 */
package com.galdeza.restaurante.data

data class PagoResponse(
    val waytopayCorrelative: Int,
    val totalPagado: Double
)
