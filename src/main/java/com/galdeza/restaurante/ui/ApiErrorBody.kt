package com.galdeza.restaurante.ui

/** Corpo de erro do backend (`{ "error": "..." }`). */
internal data class ApiErrorBody(val error: String?)
