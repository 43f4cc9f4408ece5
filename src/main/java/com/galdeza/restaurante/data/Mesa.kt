/*
 * Required code and status, nullable sale fields; userName defaults to null.
 */
package com.galdeza.restaurante.data

data class Mesa(
    val code : String,
    val description : String?,
    val status : String,
    val saleCorrelative: Int?,
    val total : Double?,
    val items: Double?,
    val userName: String? = null

)
