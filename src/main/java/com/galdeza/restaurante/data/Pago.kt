/*
 * Pairs a tipo string with a Double monto, neither one nullable.
 */
package com.galdeza.restaurante.data

data class Pago(
    val tipo: String,
    val monto: Double
)
