/*
 * Holds a user's required code and description, with an optional profile.
 */
package com.galdeza.restaurante.data

data class LoginUser(
    val code : String,
    val description : String,
    val profile : String?
)
