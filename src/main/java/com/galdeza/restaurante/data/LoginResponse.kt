/*
 * Pairs a non-null token string with the LoginUser it accompanies.
 */
package com.galdeza.restaurante.data

data class LoginResponse(
    val token: String,
    val user: LoginUser
)
