/*
 * Reply to agregarItem with the new line number and totals.
 */
package com.galdeza.restaurante.data

data class AgregarItemResponse(
    val line: Int,
    val total: Double,
    val totalNet: Double,
    val totalTax: Double,
    // Puede venir nulo
    val totalUsd: Double? = null
)
