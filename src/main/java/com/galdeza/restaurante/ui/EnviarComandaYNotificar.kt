/*
 * Sends the sale's pending items to the kitchen and reports the printing outcome in one snackbar.
 * It clears the sending flag the caller set once the request ends, whether it succeeded, was
 * refused or threw.
 */
package com.galdeza.restaurante.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galdeza.restaurante.data.ApiService

suspend fun enviarComandaYNotificar(
    api: ApiService,
    saleCorrelative: Int,
    snackbarHostState: SnackbarHostState,
    enviandoState: MutableState<Boolean>,
) {
    // A failed connection counts as a refused send.
    val respuesta = try { api.enviarComanda(saleCorrelative) } catch (e: Exception) { null }
    enviandoState.value = false
    if (respuesta != null && respuesta.isSuccessful) {
        val comandas = respuesta.body()?.comandas ?: emptyList()
        val fallidas = comandas.filter { !it.printed }
        // A single unprinted ticket switches to the failure message, which lists only the
        // unprinted tickets, and an empty list means nothing new was pending.
        val mensaje = when {
            comandas.isEmpty() -> "No hay items nuevos por enviar"
            fallidas.isEmpty() -> "Impreso en: " + comandas.joinToString(transform = ::formatearComandaImpresa)
            else -> "No se pudo imprimir en: " +
                fallidas.joinToString(transform = ::formatearComandaFallida) +
                " (avisar manualmente)"
        }
        snackbarHostState.showSnackbar(mensaje)
    } else {
        snackbarHostState.showSnackbar("No se pudo enviar la comanda")
    }
}
