package com.galdeza.restaurante.data

// Autenticacion

data class LoginRequest(
    val code : String,
    val password : String
)
