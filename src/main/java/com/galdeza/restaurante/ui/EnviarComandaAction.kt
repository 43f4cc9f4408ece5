package com.galdeza.restaurante.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galdeza.restaurante.data.ApiService
import com.galdeza.restaurante.data.ComandaEnviada
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Text shown in the snackbar for a kitchen ticket that was printed.
fun formatearComandaImpresa(comanda: ComandaEnviada): String {
    // Departments joined with "-" win; the IP is used only when the list is empty, e.g.
    // departments A and B with 3 items give "A-B (3 items)".
    val destino = if (comanda.departments.isNotEmpty()) comanda.departments.joinToString("-") else comanda.ip
    return "${destino} (${comanda.items} items)"
}

// Text shown in the snackbar for a kitchen ticket that could not be printed.
fun formatearComandaFallida(comanda: ComandaEnviada): String {
    val destino = if (comanda.departments.isNotEmpty()) comanda.departments.joinToString("-") else comanda.ip
    // At most the first 40 characters of the detail are shown; shorter text is kept whole.
    val detalle = comanda.detail.take(40)
    return "${destino} [$detalle]"
}

class EnviarComandaAction(
    private val scope: CoroutineScope,
    private val saleCorrelativeState: MutableState<Int?>,
    private val enviandoState: MutableState<Boolean>,
    private val api: ApiService,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // With no sale correlative nothing happens; otherwise the sending flag is already true
        // before the coroutine starts.
        readSaleCorrelative(saleCorrelativeState)?.let { saleCorrelative ->
            writeEnviando(enviandoState, true)
            scope.launch {
                enviarComandaYNotificar(api, saleCorrelative, snackbarHostState, enviandoState)
            }
        }
    }
}
