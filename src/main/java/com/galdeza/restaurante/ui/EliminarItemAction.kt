/*
 * Confirms a pending delete by first clearing the item selected for removal, then launching
 * eliminarItemYRecargar for itemActual in the given scope, but only when a sale correlative is
 * known.
 */
package com.galdeza.restaurante.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galdeza.restaurante.data.ApiService
import com.galdeza.restaurante.data.CuentaResponse
import com.galdeza.restaurante.data.SalesOperationDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EliminarItemAction(
    private val scope: CoroutineScope,
    private val itemParaEliminarState: MutableState<SalesOperationDetail?>,
    private val saleCorrelativeState: MutableState<Int?>,
    private val api: ApiService,
    private val itemActual: SalesOperationDetail,
    private val snackbarHostState: SnackbarHostState,
    private val tableCode: String,
    private val cuentaState: MutableState<CuentaResponse?>,
) : () -> Unit {
    override fun invoke() {
        // The selection is cleared before the launch and also when the correlative is null, so the
        // confirmation closes whatever happens next.
        itemParaEliminarState.value = null
        saleCorrelativeState.value?.let { saleCorrelative ->
            scope.launch {
                eliminarItemYRecargar(api, saleCorrelative, itemActual, snackbarHostState, tableCode, cuentaState)
            }
        }
    }
}
