/*
 * Response body of abrirMesa, holding the sale correlative as an integer.
 */
package com.galdeza.restaurante.data

data class AbrirMesaResponse(
    val saleCorrelative: Int
)
