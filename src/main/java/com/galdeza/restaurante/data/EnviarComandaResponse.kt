/*
 * Wraps a list of ComandaEnviada values; equality compares that list.
 */
package com.galdeza.restaurante.data

data class EnviarComandaResponse(
    val comandas : List<ComandaEnviada>
)
