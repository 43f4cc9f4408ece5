/*
 * Loads the restaurant's salons with their tables from ApiService and shows them in a grid, with
 * one full-width heading per salon followed by colored square cards for its tables. A
 * LaunchedEffect keyed on a counter runs the fetch on first composition and again each time the
 * refresh button bumps that counter, setting loading and error state around the call. A 401 reply
 * goes to onSessionExpired, and other failures become an on-screen message. Tables are ordered by
 * compararCodigosMesa, and tapping a card passes its code to onMesaClick.
 */
package com.galdeza.restaurante.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galdeza.restaurante.data.ApiService
import com.galdeza.restaurante.data.Mesa
import com.galdeza.restaurante.data.Salon

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MesasScreen(
    api: ApiService,
    onMesaClick: (String) -> Unit,
    onAjustesClick: () -> Unit,
    onSessionExpired: () -> Unit,
) {
    var salones by remember { mutableStateOf<List<Salon>>(emptyList()) }
    var cargando by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter is read only as the effect key, so incrementing it from the top bar cancels any
    // running fetch and starts a new one.
    var refrescar by remember { mutableStateOf(0) }

    LaunchedEffect(refrescar) {
        // Resetting both flags before each fetch brings the spinner back and clears the previous
        // error on every refresh.
        cargando = true
        error = null
        try {
            val resp = api.getMesas()
            when {
                // A successful reply with no body yields an empty list, so the grid renders with
                // no sections.
                resp.isSuccessful -> salones = resp.body().orEmpty()
                // On 401 neither salones nor error changes, and finally still clears the spinner,
                // so the previous list stays visible while the caller reacts.
                resp.code() == 401 -> onSessionExpired()
                else -> error = "Error del servidor (${resp.code()})"
            }
        } catch (e: Exception) {
            // An exception with no message produces the text "null" here, through string
            // interpolation.
            error = "No se pudo conectar: ${e.message}"
        } finally {
            // The spinner is cleared whether the fetch succeeded, failed or threw.
            cargando = false
        }
    }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text("θα Brioche") },
                actions = {
                    IconButton(onClick = { refrescar++ }) {
                        Icon(Icons.Rounded.Refresh, contentDescription = "Refrescar")
                    }
                    IconButton(onClick = onAjustesClick) {
                        Icon(Icons.Rounded.Settings, contentDescription = "Ajustes")
                    }
                },
            )
        },
    ) { padding ->
        when {
            cargando -> CircularProgressIndicator(modifier = Modifier.padding(padding).padding(32.dp))
            // The !! is needed because a delegated var is not smart-cast by the null check in the
            // branch condition.
            error != null -> Text(error!!, modifier = Modifier.padding(padding).padding(32.dp))
            else -> {
                // Adaptive cells fit as many columns of at least 96 dp as the width allows; for
                // example, 360 dp minus 24 dp of padding leaves 336 dp, which gives three columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 96.dp),
                    modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
                ) {
                    // Salons keep the order the API returned them in, and each one adds its header
                    // item followed by its sorted tables.
                    salones.forEach { salon ->
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text(
                                (salon.description ?: salon.code).uppercase(),
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                            )
                        }
                        // Prefixing the salon code keeps grid keys distinct when two salons share
                        // a table code.
                        items(salon.mesas.sortedWith { a, b -> compararCodigosMesa(a, b) }, key = { "${salon.code}-${it.code}" }) { mesa ->
                            MesaCard(mesa, onClick = { onMesaClick(it) })
                        }
                    }
                }
            }
        }
    }
}

// Orden con sentido para códigos compuestos tipo "Jardín 5" / "Salón 12":
// - Grupos letras + números se comparan por letras primero, luego por número.
//   "Jardín 5" < "Jardín 12" (número a número), y "Jardín…" < "Salón…" (letras).
// - Si son todo-número o coinciden, se comparan numéricamente o como texto.
// - Un código más corto gana al encontrarse uno con más partes.
private fun compararCodigosMesa(a: Mesa, b: Mesa): Int {
    // Splits a code into alternating digit and non-digit runs; for example, "Mesa 12b" becomes
    // "mesa ", "12", "b" after lowercasing.
    val grupo = Regex("""\d+|\D+""")
    val partesA = grupo.findAll(a.code).map { it.value.lowercase() }.toList()
    val partesB = grupo.findAll(b.code).map { it.value.lowercase() }.toList()
    // Runs are compared pair by pair up to the shorter list, and the first unequal pair decides
    // the result.
    for (i in 0 until minOf(partesA.size, partesB.size)) {
        val pa = partesA[i]
        val pb = partesB[i]
        val aEsNum = pa.all { it.isDigit() }
        val bEsNum = pb.all { it.isDigit() }
        val c = when {
            // Compared by value, "jardín 5" precedes "jardín 12": the first runs tie, then 5
            // versus 12 gives a negative result.
            aEsNum && bEsNum -> pa.toInt().compareTo(pb.toInt())
            // A digit run against a letter run is compared as text, where digits sort before
            // letters, so "5" comes ahead of "a".
            aEsNum != bEsNum -> pa.compareTo(pb)
            else -> pa.compareTo(pb)
        }
        if (c != 0) return c
    }
    // When every shared run ties, the code with fewer runs sorts first, so "A1" precedes "A1b",
    // and identical codes give 0.
    return partesA.size.compareTo(partesB.size)
}

@Composable
private fun MesaCard(mesa: Mesa, onClick: (String) -> Unit) {
    // Any status other than the two listed strings falls through to green.
    val color = when (mesa.status) {
        "OCUPADA" -> Color(0xFFE57373)
        "CUENTA_PEDIDA" -> Color(0xFFFFB74D)
        else -> Color(0xFF81C784)
    }
    // Modifier order matters here: the outer padding separates cards, clip comes before background
    // and clickable so both the color and the ripple are rounded, and the inner padding insets the
    // text.
    Column(
        modifier = Modifier
            .padding(6.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(color)
            .clickable { onClick(mesa.code) }
            .padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(mesa.description ?: mesa.code, color = Color.White, style = MaterialTheme.typography.titleMedium)
        // The user name line is left out when it is null or blank.
        if (!mesa.userName.isNullOrBlank()) {
            Text(mesa.userName, color = Color.White, style = MaterialTheme.typography.bodySmall)
        }
    }
}
