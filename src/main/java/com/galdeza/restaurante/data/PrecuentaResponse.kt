package com.galdeza.restaurante.data

/**
 *  Modelo de datos para imprimir pre-cuenta
 */
data class PrecuentaResponse(
    val printed: Boolean,
    val error: String? = null
)
