/*
 * Holds an unlock result: a success flag and optional status text.
 */
package com.galdeza.restaurante.data

data class UnlockResponse(val ok: Boolean, val status: String? = null)
