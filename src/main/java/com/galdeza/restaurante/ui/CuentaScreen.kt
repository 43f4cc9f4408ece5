/*
 * Shows one table's bill and lets the user send it to the cashier. CuentaScreen keeps the bill,
 * loading, sending and error states, and a LaunchedEffect fills them from getCuenta. The Scaffold
 * then shows error text, a spinner, or the bill list with its totals. The send button passes the
 * coroutine scope and the sending flag to enviarCuentaACaja, which clears the flag when the
 * request ends and then either calls onEnviadoACaja or shows a snackbar.
 */
package com.galdeza.restaurante.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galdeza.restaurante.data.ApiService
import com.galdeza.restaurante.data.CuentaResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CuentaScreen(
    api: ApiService,
    tableCode: String,
    onEnviadoACaja: () -> Unit,
    onVolver: () -> Unit,
) {
    // These states are remembered without keys, so a new tableCode reuses them and only cargando
    // is set back by the effect.
    val cuenta = remember { mutableStateOf<CuentaResponse?>(null) }
    val cargando = remember { mutableStateOf(true) }
    val enviando = remember { mutableStateOf(false) }
    val errorCuenta = remember { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Keyed on tableCode, so the fetch restarts whenever the table code changes, and the coroutine
    // already running is cancelled.
    LaunchedEffect(tableCode) {
        cargando.value = true
        // On an unsuccessful response or a failure cuenta keeps its previous value and the error is
        // kept to be shown in its place.
        try {
            // When mensajeError yields null for the error body, the message falls back to the HTTP
            // status; a 404, for example, gives "No se pudo cargar la cuenta (404)".
            val resp = api.getCuenta(tableCode)
            // A successful response with a null body leaves cuenta null with no error set, so the
            // screen keeps showing the spinner.
            if (resp.isSuccessful) cuenta.value = resp.body()
            else errorCuenta.value = mensajeError(resp.errorBody()?.string()) ?: "No se pudo cargar la cuenta (${resp.code()})"
        } catch (e: Exception) {
            // A null exception message is rendered by the template as the text "null".
            errorCuenta.value = "Error de conexión: ${e.message}"
        } finally {
            // Runs on success, error response and exception alike, so the loading flag always ends
            // up false once the call completes.
            cargando.value = false
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { CuentaTitle(tableCode) }, navigationIcon = { CuentaBackIcon(onVolver) }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color.Transparent,
    ) { padding ->
        if (!cargando.value && cuenta.value == null && errorCuenta.value != null) {
            // A bill loaded earlier takes precedence over this error text, because the text is
            // shown only when cuenta is null.
            Text(errorCuenta.value!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(padding).padding(32.dp))
            return@Scaffold
        }
        // Covers both a load in progress and a finished load that left neither a bill nor an
        // error.
        if (cargando.value || cuenta.value == null) {
            CircularProgressIndicator(modifier = Modifier.padding(padding).padding(32.dp))
            return@Scaffold
        }
        // The two branches above returned whenever cuenta was null, so the non-null assertion
        // holds here.
        val data = cuenta.value!!
        // Missing header totals are shown as 0.00.
        val total = data.header.total ?: 0.0
        val totalUsd = data.header.total_usd ?: 0.0
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
        ) {
            // weight(1f) gives the list only the height left after the totals and the button,
            // which keeps them at the bottom.
            LazyColumn(modifier = Modifier.weight(1f)) {
                cuentaItems(cuenta)
            }
            Column(modifier = Modifier.padding(vertical = 12.dp)) {
                // "%.2f" formats with the default locale, so 1234.5 shows as 1234.50 or 1234,50
                // depending on the device.
                Text(text = "Total: Bs. ${"%.2f".format(total)}", style = MaterialTheme.typography.titleLarge)
                Text(text = "\$ ${"%.2f".format(totalUsd)}", style = MaterialTheme.typography.titleMedium)
            }
            Button(
                onClick = { enviarCuentaACaja(scope, enviando, api, tableCode, snackbarHostState, onEnviadoACaja) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !enviando.value,
            ) { CuentaSendLabel() }
        }
    }
}

@Composable
fun CuentaTitle(tableCode: String) {
    // Only the last three characters are shown; "MESA012" gives "Cuenta 012", and codes shorter
    // than three characters appear whole.
    Text("Cuenta ${tableCode.takeLast(3)}")
}

@Composable
fun CuentaBackIcon(onVolver: () -> Unit) {
    IconButton(onClick = onVolver) { Icon(Icons.Filled.ArrowBack, contentDescription = "Volver") }
}

// One row per detail line: amount, product and the line's total in Bs.
fun LazyListScope.cuentaItems(cuenta: MutableState<CuentaResponse?>) {
    // Null details render as an empty list.
    items(cuenta.value?.details.orEmpty()) { d ->
        ListItem(
            headlineContent = { Text("${formatearCantidad(d.amount)} x ${d.description_product.orEmpty()}") },
            trailingContent = { Text("Bs. ${"%.2f".format(d.total)}") },
        )
    }
}

@Composable
fun CuentaSendLabel() {
    Text("Enviar a caja")
}

// enviando stays set while the request is in flight; a refusal or a failure shows a snackbar.
fun enviarCuentaACaja(
    scope: CoroutineScope,
    enviando: MutableState<Boolean>,
    api: ApiService,
    tableCode: String,
    snackbarHostState: SnackbarHostState,
    onEnviadoACaja: () -> Unit,
) {
    // Set before launch so the button is disabled on the next recomposition, even before the
    // request starts.
    enviando.value = true
    scope.launch {
        val error = try {
            val resp = api.enviarACaja(tableCode)
            if (resp.isSuccessful) null else mensajeError(resp.errorBody()?.string()) ?: "No se pudo enviar a caja (${resp.code()})"
        } catch (e: Exception) {
            "Error de conexión: ${e.message}"
        }
        // Cleared before showSnackbar, which suspends until the snackbar goes away, so the button
        // is enabled again while the error is still visible.
        enviando.value = false
        if (error == null) onEnviadoACaja() else snackbarHostState.showSnackbar(error)
    }
}
