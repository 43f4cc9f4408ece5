/*
 * Holds a sales operation's correlative with nullable totals; total_usd is null unless given.
 */
package com.galdeza.restaurante.data

data class SalesOperationHeader(
    val correlative: Int,
    val total: Double?,
    val total_net: Double?,
    val total_tax: Double?,
    val total_amount: Double?,
    val total_usd: Double? = null
)
