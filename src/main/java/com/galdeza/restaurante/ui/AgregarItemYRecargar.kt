/*
 * Adds one product line to an open sale through the API and, only after the server accepts it,
 * reloads the table's account into cuentaState; a refused request or any thrown error ends instead
 * in a snackbar naming the product.
 */
package com.galdeza.restaurante.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galdeza.restaurante.data.AgregarItemRequest
import com.galdeza.restaurante.data.ApiService
import com.galdeza.restaurante.data.CuentaResponse
import com.galdeza.restaurante.data.Producto

suspend fun agregarItemYRecargar(
    api: ApiService,
    saleCorrelative: Int,
    productoActual: Producto,
    cantidad: Double,
    detalle: String,
    snackbarHostState: SnackbarHostState,
    tableCode: String,
    cuentaState: MutableState<CuentaResponse?>,
) {
    try {
        // The product is sent by its code, with the chosen quantity and the free-text detail as
        // the line's description.
        val respuesta = api.agregarItem(saleCorrelative, AgregarItemRequest(productoActual.code, cantidad, description = detalle))
        if (respuesta.isSuccessful) {
            recargarCuenta(api, tableCode, cuentaState, saleCorrelative)
        } else {
            snackbarHostState.showSnackbar("No se pudo agregar ${productoActual.description}")
        }
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("No se pudo agregar ${productoActual.description}: ${e.message}")
    }
}
