/*
 * Carries a sale correlative, a table code and its list of Pago entries.
 */
package com.galdeza.restaurante.data

data class PagoRequest(
    val saleCorrelative: Int,
    val tableCode: String,
    val pagos: List<Pago>
)
