/*
 * Groups a salon's list of Mesa under its code and optional description.
 */
package com.galdeza.restaurante.data

data class Salon(
    val code: String,
    val description: String?,
    val mesas: List<Mesa>
)
