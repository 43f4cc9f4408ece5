/*
 * Deletes one line of a sale, identified by its line number, and uses the HTTP status to choose
 * whether to reload the account, show a message, or do both.
 */
package com.galdeza.restaurante.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galdeza.restaurante.data.ApiService
import com.galdeza.restaurante.data.CuentaResponse
import com.galdeza.restaurante.data.SalesOperationDetail

suspend fun eliminarItemYRecargar(
    api: ApiService,
    saleCorrelative: Int,
    itemActual: SalesOperationDetail,
    snackbarHostState: SnackbarHostState,
    tableCode: String,
    cuentaState: MutableState<CuentaResponse?>,
) {
    try {
        val respuesta = api.eliminarItem(saleCorrelative, itemActual.line)
        when {
            respuesta.isSuccessful -> recargarCuenta(api, tableCode, cuentaState, saleCorrelative)
            // A 409 shows the kitchen message and still reloads the account, while other failures
            // only show a snackbar.
            respuesta.code() == 409 -> {
                snackbarHostState.showSnackbar("Ya fue enviado a cocina, no se puede eliminar")
                recargarCuenta(api, tableCode, cuentaState, saleCorrelative)
            }
            else -> snackbarHostState.showSnackbar("No se pudo eliminar el producto")
        }
    } catch (e: Exception) {
        // Any exception from the request or the reload becomes a snackbar here instead of reaching
        // the launching coroutine.
        snackbarHostState.showSnackbar("No se pudo eliminar: ${e.message}")
    }
}
