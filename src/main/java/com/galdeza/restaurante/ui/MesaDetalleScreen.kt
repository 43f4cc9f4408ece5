/*
 * Shows one restaurant table's order screen. On entry it opens the table through the API, keeps
 * the returned sale correlative, then loads the departments and the current bill. Picking a
 * department chip loads that department's products, and typing in the search box swaps that list
 * for debounced global search results. Tapping a product opens CantidadDialog, whose confirmed
 * quantity and note go with the correlative to agregarItemYRecargar, and tapping Eliminar on a
 * bill line asks for confirmation first. Leaving by the top bar arrow, the error view's button or
 * the system back key starts an unlock request in the background and navigates away at once.
 */
package com.galdeza.restaurante.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galdeza.restaurante.data.ApiService
import com.galdeza.restaurante.data.CuentaResponse
import com.galdeza.restaurante.data.Departamento
import com.galdeza.restaurante.data.Producto
import com.galdeza.restaurante.data.SalesOperationDetail
import com.google.gson.Gson
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Turns an error response body into its message. A null or blank body, a body Gson cannot parse as
 * ApiErrorBody, and one whose parsed error field is null all give null, so callers can add their
 * own fallback with the elvis operator.
 */
internal fun mensajeError(body: String?): String? {
    if (body.isNullOrBlank()) return null
    return try {
        Gson().fromJson(body, ApiErrorBody::class.java)?.error
    } catch (e: Exception) {
        null
    }
}

// A failed response leaves the previous cuenta in place; exceptions propagate to the caller. The
// bill is found by the table, so saleCorrelative is not needed for it.
suspend fun recargarCuenta(api: ApiService, tableCode: String, cuentaState: MutableState<CuentaResponse?>, saleCorrelative: Int) {
    val resp = api.getCuenta(tableCode)
    // A successful reply with no body sets the cuenta to null, which the screen shows as an empty
    // order with 0.00 totals.
    if (resp.isSuccessful) cuentaState.value = resp.body()
}

// Shows an amount as entered: 1.5 as "1.5", 2 as "2".
fun formatearCantidad(amount: Double): String = amount.toString().removeSuffix(".0")

/**
 * The correlative, bill, sending flag and delete target are kept as MutableState holders, and the
 * other values as delegated vars. This lets recargarCuenta and the action classes receive the same
 * holders the screen reads, so whatever they write appears here. The correlative stays null until
 * abrirMesa succeeds. The add and precuenta paths check it before calling the API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MesaDetalleScreen(
    api: ApiService,
    tableCode: String,
    onVerCuenta: () -> Unit,
    onVolver: () -> Unit,
) {
    val saleCorrelativeState = remember { mutableStateOf<Int?>(null) }
    var saleCorrelative by saleCorrelativeState
    var departamentos by remember { mutableStateOf<List<Departamento>>(emptyList()) }
    var departamentoSeleccionado by remember { mutableStateOf<String?>(null) }
    var productosDepartamento by remember { mutableStateOf<List<Producto>>(emptyList()) }
    var busqueda by remember { mutableStateOf("") }
    var resultadosBusqueda by remember { mutableStateOf<List<Producto>>(emptyList()) }
    val cuentaState = remember { mutableStateOf<CuentaResponse?>(null) }
    val cuenta by cuentaState
    // Starts true so the spinner shows before the opening effect runs and sets it again.
    var cargando by remember { mutableStateOf(true) }
    var errorAbrir by remember { mutableStateOf<String?>(null) }
    val enviandoState = remember { mutableStateOf(false) }
    val enviando by enviandoState
    var imprimiendoPrecuenta by remember { mutableStateOf(false) }
    // Non-null while the quantity dialog is open for this product; setting it back to null closes
    // the dialog.
    var productoParaAgregar by remember { mutableStateOf<Producto?>(null) }
    // Item (línea) de la comanda que el mesero quiere eliminar.
    val itemParaEliminarState = remember { mutableStateOf<SalesOperationDetail?>(null) }
    var itemParaEliminar by itemParaEliminarState

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Only non-whitespace text counts as searching, so a query of nothing but spaces keeps the
    // department view.
    val buscando = busqueda.isNotBlank()
    // Lista de productos: del departamento seleccionado (sin buscar) o del resultado
    // de búsqueda global (con texto) — nunca se muestran ambos a la vez.
    val productosVisibles = if (buscando) resultadosBusqueda else productosDepartamento

    // Desbloquea la mesa en segundo plano y sale de inmediato.
    fun unlockAndVolver() {
        // The coroutine belongs to rememberCoroutineScope, which is cancelled when this screen
        // leaves composition, and onVolver runs right after launch without waiting for the reply.
        scope.launch {
            try {
                api.unlockMesa(tableCode)
            } catch (e: Exception) {
                // Mejor esfuerzo — si el backend no responde al desbloquear, igual dejamos salir.
            }
        }
        onVolver()
    }

    // Auto-desbloqueo al salir con el botón físico Atrás del celular.
    BackHandler { unlockAndVolver() }

    // Abrir la mesa al entrar a la pantalla.
    LaunchedEffect(tableCode) {
        // Keyed on tableCode, so a different table restarts the whole open sequence, resetting the
        // loading and error flags first.
        cargando = true
        errorAbrir = null
        try {
            val resp = api.abrirMesa(tableCode)
            if (resp.isSuccessful && resp.body() != null) {
                // The correlative is stored before departments and bill load. A refused reply for
                // either leaves that part empty, but an exception from either still reaches the
                // catch below and replaces the screen with the connection error.
                val correlative = resp.body()!!.saleCorrelative
                saleCorrelative = correlative
                val deps = api.getDepartamentos()
                if (deps.isSuccessful) departamentos = deps.body().orEmpty()
                recargarCuenta(api, tableCode, cuentaState, correlative)
            } else {
                // The error body is read once as text and passed to mensajeError. A body with no
                // usable message falls back to the HTTP code, e.g. "No se pudo abrir la mesa
                // (409)".
                val raw = resp.errorBody()?.string()
                errorAbrir = mensajeError(raw) ?: "No se pudo abrir la mesa (${resp.code()})"
            }
        } catch (e: Exception) {
            errorAbrir = "Error de conexión: ${e.message}"
        } finally {
            // Runs after success, refusal and exception alike, so the spinner gives way to either
            // the error view or the order view.
            cargando = false
        }
    }

    // Cambiar de departamento → recargar productos.
    LaunchedEffect(departamentoSeleccionado) {
        // The initial null selection loads nothing; the product list stays empty until a chip is
        // tapped.
        val dep = departamentoSeleccionado ?: return@LaunchedEffect
        // A failed connection leaves the list as a refused answer does.
        val resp = try { api.getProductos(dep) } catch (e: Exception) { return@LaunchedEffect }
        // The list is not cleared before the request, so the previous department's products stay
        // visible until the new reply arrives.
        if (resp.isSuccessful) productosDepartamento = resp.body().orEmpty()
    }

    // Búsqueda con debounce simple: al cambiar el texto, esperar 350ms antes de consultar.
    LaunchedEffect(busqueda) {
        // Clearing the box empties the results at once, so the next search starts from an empty
        // list and not from the last query's products.
        if (busqueda.isBlank()) {
            resultadosBusqueda = emptyList()
            return@LaunchedEffect
        }
        // Each keystroke changes busqueda and restarts this effect, which cancels the pending
        // delay. Only text left unchanged for 350 ms is queried: typing "caf" then "cafe" quickly
        // sends one request, for "cafe".
        delay(350)
        val resp = try { api.buscarProductos(busqueda) } catch (e: Exception) { return@LaunchedEffect }
        if (resp.isSuccessful) resultadosBusqueda = resp.body().orEmpty()
    }

    // The dialog closes before the request starts. If no correlative exists yet, the entry is
    // dropped without a message. The add runs in the screen scope and receives cuentaState, the
    // same holder the order list below reads.
    productoParaAgregar?.let { producto ->
        CantidadDialog(
            producto = producto,
            onConfirmar = { cantidad, observacion ->
                productoParaAgregar = null
                val correlative = saleCorrelative ?: return@CantidadDialog
                scope.launch {
                    agregarItemYRecargar(api, correlative, producto, cantidad, observacion, snackbarHostState, tableCode, cuentaState)
                }
            },
            onCancelar = { productoParaAgregar = null },
        )
    }

    // Confirmación para eliminar un ítem de la comanda.
    itemParaEliminar?.let { item ->
        AlertDialog(
            onDismissRequest = { itemParaEliminar = null },
            title = { Text("Eliminar ítem") },
            text = { Text("¿Eliminar ${formatearCantidad(item.amount)} x ${item.description_product.orEmpty()} de la comanda?") },
            confirmButton = {
                TextButton(
                    onClick = EliminarItemAction(
                        scope, itemParaEliminarState, saleCorrelativeState, api, item, snackbarHostState, tableCode, cuentaState,
                    ),
                ) { Text("Eliminar") }
            },
            dismissButton = { TextButton(onClick = CancelarEliminarAction(itemParaEliminarState)) { Text("Cancelar") } },
        )
    }

    // The title keeps only the last three characters of tableCode: a code ending in "012" gives
    // "Mesa 012", and a shorter code shows whole.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mesa ${tableCode.takeLast(3)}") },
                navigationIcon = { IconButton(onClick = ::unlockAndVolver) { Icon(Icons.Filled.ArrowBack, contentDescription = "Volver") } },
                actions = {
                    TextButton(onClick = onVerCuenta) { Text("Ver cuenta") }
                    TextButton(
                        onClick = {
                            saleCorrelative ?: return@TextButton
                            imprimiendoPrecuenta = true
                            scope.launch {
                                // An exception becomes null, so a connection failure and a refused
                                // reply show the same failure snackbar.
                                val resp = try { api.imprimirPrecuenta(tableCode) } catch (e: Exception) { null }
                                val msg = if (resp != null && resp.isSuccessful) "Precuenta enviada" else "No se pudo imprimir"
                                // showSnackbar suspends until the snackbar is dismissed or times
                                // out, so the Precuenta button stays disabled for that time as
                                // well.
                                snackbarHostState.showSnackbar(msg)
                                imprimiendoPrecuenta = false
                            }
                        },
                        enabled = !imprimiendoPrecuenta,
                    ) { Text("Precuenta") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color.Transparent,
    ) { padding ->
        when {
            // Loading is checked before the error, so the error view appears only once the opening
            // effect has finished.
            cargando -> CircularProgressIndicator(modifier = Modifier.padding(padding).padding(32.dp))
            errorAbrir != null -> Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(32.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(errorAbrir!!, color = MaterialTheme.colorScheme.error)
                // Uses the same unlock-and-leave path as the top bar arrow and the system back
                // key.
                Button(onClick = { unlockAndVolver() }, modifier = Modifier.padding(top = 16.dp)) { Text("Volver") }
            }
            else -> Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                OutlinedTextField(
                    value = busqueda,
                    onValueChange = { texto -> busqueda = texto },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    label = { Text("Buscar producto") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                )

                if (!buscando) {
                    // Fila de departamentos (solo cuando NO se está buscando).
                    LazyRow(modifier = Modifier.padding(8.dp)) {
                        // A chip shows its description, or its code when the description is null.
                        // Tapping the already selected chip writes the same key, so the product
                        // effect does not run again.
                        items(departamentos) { dep ->
                            FilterChip(
                                selected = dep.code == departamentoSeleccionado,
                                onClick = { departamentoSeleccionado = dep.code },
                                label = { Text(dep.description ?: dep.code) },
                                modifier = Modifier.padding(horizontal = 4.dp),
                            )
                        }
                    }
                }

                // Both lazy lists take weight 1, so the products and the order split evenly the
                // space left after the search box, chips and totals.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Prices show with two decimals and a dollar sign; "%.2f" follows the device
                    // locale, so the decimal separator may be a comma.
                    items(productosVisibles) { producto ->
                        ListItem(
                            headlineContent = { Text(producto.description ?: producto.code) },
                            supportingContent = { Text("$ ${"%.2f".format(producto.price)}") },
                            modifier = Modifier.clickable { productoParaAgregar = producto },
                        )
                        HorizontalDivider()
                    }
                }

                // Resumen de comanda actual.
                HorizontalDivider()
                Text("Comanda actual", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                // Lines come from cuenta.details, and a null cuenta or null details list shows
                // nothing. Tapping Eliminar only stores the line, which opens the confirmation
                // dialog above.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // The amount shows as entered: 1.5 as "1.5 x", 2 as "2 x".
                    items(cuenta?.details.orEmpty()) { d ->
                        ListItem(
                            headlineContent = { Text("${formatearCantidad(d.amount)} x ${d.description_product.orEmpty()} — Bs. ${"%.2f".format(d.total)}") },
                            supportingContent = {
                                if (!d.description.isNullOrBlank()) Text(d.description)
                            },
                            trailingContent = {
                                TextButton(onClick = { itemParaEliminar = d }) { Text("Eliminar") }
                            },
                        )
                    }
                }
                Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Column {
                        // A missing bill or header shows 0.00 for both the bolivar and the dollar
                        // totals.
                        Text("Total: Bs. ${"%.2f".format(cuenta?.header?.total ?: 0.0)}", style = MaterialTheme.typography.titleMedium)
                        Text("$ ${"%.2f".format(cuenta?.header?.total_usd ?: 0.0)}", style = MaterialTheme.typography.bodyMedium)
                    }
                    // Receives the correlative and sending holders this screen reads, so any
                    // change it makes to enviandoState enables or disables this button.
                    Button(onClick = EnviarComandaAction(scope, saleCorrelativeState, enviandoState, api, snackbarHostState), enabled = !enviando) { Text("Enviar a cocina") }
                }
            }
        }
    }
}

/**
 * Collects a positive quantity and an optional note for one product. The quantity text starts at
 * "1", and Agregar is enabled only while it parses to a number above zero: "2.5" passes, while
 * "0", "-1", "abc" or an empty field do not. The note is trimmed before it reaches onConfirmar.
 * State is remembered inside the dialog, and the caller clears productoParaAgregar to close it, so
 * each opening starts with fresh fields.
 */
@Composable
private fun CantidadDialog(
    producto: Producto,
    onConfirmar: (Double, String) -> Unit,
    onCancelar: () -> Unit,
) {
    var texto by remember { mutableStateOf("1") }
    // Observación del ítem (p. ej. "sin azúcar").
    var detalle by remember { mutableStateOf("") }
    val cantidad = texto.toDoubleOrNull()
    val valido = cantidad != null && cantidad > 0

    AlertDialog(
        onDismissRequest = onCancelar,
        title = { Text(producto.description ?: producto.code) },
        text = {
            Column {
                Text("$ ${"%.2f".format(producto.price)} c/u")
                OutlinedTextField(
                    value = texto,
                    onValueChange = { nuevoTexto -> texto = nuevoTexto },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    label = { Text("Cantidad") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // Shows up to three lines of text, and its content is not validated; blank input
                // reaches the caller as an empty string after trimming.
                OutlinedTextField(
                    value = detalle,
                    onValueChange = { nuevoDetalle -> detalle = nuevoDetalle },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("Observación / para") },
                    placeholder = { Text("ej. para Lucía, sin azúcar…") },
                    singleLine = false,
                    maxLines = 3,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { cantidad?.let { onConfirmar(it, detalle.trim()) } }, enabled = valido) { Text("Agregar") }
        },
        dismissButton = {
            TextButton(onClick = onCancelar) { Text("Cancelar") }
        },
    )
}
