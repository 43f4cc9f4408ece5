/*
 * Holds one product's code, names, unit, tax fields and price; priceBs is null unless given.
 */
package com.galdeza.restaurante.data

data class Producto(
    val code: String,
    val description: String?,
    val shortName: String?,
    val unitCorrelative: Int,
    val unit: String?,
    val saleTax: String?,
    val aliquot: Double,
    val price: Double,
    val priceBs: Double? = null
)
