/*
 * Carries an Int saleCorrelative alongside the Boolean enviadoACaja flag.
 */
package com.galdeza.restaurante.data

data class EnviarACajaResponse(
    val saleCorrelative: Int,
    val enviadoACaja: Boolean
)
