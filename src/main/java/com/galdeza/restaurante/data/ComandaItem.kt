/*
 * Immutable value holding a product code, description, Double amount and optional comment.
 */
package com.galdeza.restaurante.data

data class ComandaItem(
    val productCode: String?,
    val description: String?,
    val amount: Double,
    val comment: String?
)
