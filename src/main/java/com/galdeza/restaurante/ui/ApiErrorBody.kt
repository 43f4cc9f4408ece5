package com.galdeza.restaurante.ui

/** Corpo de erro do backend (`{ "error": "..." }`). */
private data class ApiErrorBody(val error: String?)
