/*
 * Pairs a required code with a description that may be null.
 */
package com.galdeza.restaurante.data

data class Comentario(
    val code: String,
    val description: String?
)
