/*
 * Holds one numbered line of a sales operation with product, amount, price and totals; an omitted
 * total_usd becomes null and enviado false.
 */
package com.galdeza.restaurante.data

data class SalesOperationDetail(
    val main_correlative: Int,
    val line: Int,
    val code_product: String?,
    val description_product: String?,
    val amount: Double,
    val price: Double,
    val total_net: Double,
    val total_tax: Double,
    val total: Double,
    val total_usd: Double? = null,
    val description: String?,
    val enviado: Boolean = false
)
