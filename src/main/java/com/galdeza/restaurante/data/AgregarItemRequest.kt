/*
 * Body for agregarItem; only productCode and amount have no default.
 */
package com.galdeza.restaurante.data

data class AgregarItemRequest(
    val productCode: String,
    val amount: Double,
    val typePrice: Int = 0,
    val percentDiscount: Double = 0.0,
    val description: String = ""
)
