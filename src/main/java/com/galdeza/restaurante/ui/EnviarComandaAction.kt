package com.galdeza.restaurante.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galdeza.restaurante.data.ApiService
import com.galdeza.restaurante.data.ComandaEnviada
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Text shown in the snackbar for a kitchen ticket that was printed.
fun formatearComandaImpresa(comanda: ComandaEnviada): String {
    // The destination's name (description, else code) wins; the printer is used only when there is
    // no name, e.g. Cocina with 3 items gives "Cocina (3 items)".
    val destino = comanda.description ?: comanda.code.ifBlank { comanda.printer.orEmpty() }
    return "${destino} (${comanda.items.size} items)"
}

// Text shown in the snackbar for a kitchen ticket that could not be printed.
fun formatearComandaFallida(comanda: ComandaEnviada): String {
    val destino = comanda.description ?: comanda.code.ifBlank { comanda.printer.orEmpty() }
    // At most the first 40 characters of the print error are shown; shorter text is kept whole.
    val detalle = comanda.printError.orEmpty().take(40)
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
        saleCorrelativeState.value?.let { saleCorrelative ->
            enviandoState.value = true
            scope.launch {
                enviarComandaYNotificar(api, saleCorrelative, snackbarHostState, enviandoState)
            }
        }
    }
}
