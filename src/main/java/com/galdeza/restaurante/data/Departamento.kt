/*
 * Holds a required code plus a nullable description and nullable index_order.
 */
package com.galdeza.restaurante.data

data class Departamento(
    val code : String,
    val description : String?,
    val index_order : Int?
)
