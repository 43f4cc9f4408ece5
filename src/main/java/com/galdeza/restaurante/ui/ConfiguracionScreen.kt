/*
 * Lets the user enter the backend base URL and keeps it only after the server is reached at that
 * URL. The stored URL, or the build's default, is loaded once into state and edited in a text
 * field. Guardar adds a trailing slash and calls health on a client built for that URL. On success
 * the URL is stored through SessionManager and handed to onGuardado; on failure a message is
 * shown. A spinner stands in for the form until the stored value arrives, and the button stays
 * disabled while a check runs.
 */
package com.galdeza.restaurante.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galdeza.restaurante.BuildConfig
import com.galdeza.restaurante.data.ApiClient
import com.galdeza.restaurante.data.SessionManager
import kotlinx.coroutines.launch

/**
 * Server URL settings. The URL is stored only once the server answers api/health; the back arrow
 * shows only when onVolver is given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfiguracionScreen(
    sessionManager: SessionManager,
    onGuardado: (String) -> Unit,
    onVolver: (() -> Unit)? = null,
) {
    // Null until the stored URL is read, so typing never races with that read.
    var url by remember { mutableStateOf<String?>(null) }
    // Error text shown under the field; both the blank check and a failed probe set it.
    var mensaje by remember { mutableStateOf<String?>(null) }
    // True while a probe runs; it disables Guardar so a second tap cannot start a parallel check.
    var guardando by remember { mutableStateOf(false) }
    // This scope belongs to the composable, so a probe still running when the screen leaves
    // composition is cancelled before anything is stored.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the stored URL is read once when the screen enters composition, not on
    // every recomposition; with nothing stored, the build-time API_BASE_URL is offered instead.
    LaunchedEffect(Unit) {
        url = sessionManager.currentServerUrl() ?: BuildConfig.API_BASE_URL
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Servidor") },
                navigationIcon = {
                    if (onVolver != null) {
                        IconButton(onClick = onVolver) { Icon(Icons.Filled.ArrowBack, contentDescription = "Volver") }
                    }
                },
            )
        },
        containerColor = Color.Transparent,
    ) { padding ->
        val texto = url ?: run {
            // Until the read finishes, the body is only a spinner, and returning from the content
            // lambda skips the form.
            CircularProgressIndicator(modifier = Modifier.padding(padding).padding(32.dp))
            return@Scaffold
        }
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp)) {
            // The field gets texto, the non-null copy, so it is never handed a null value.
            OutlinedTextField(
                value = texto,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL del servidor") },
                singleLine = true,
            )
            mensaje?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
            Button(
                onClick = {
                    if (texto.isBlank()) {
                        // The check runs on the untrimmed text, but whitespace alone still counts
                        // as blank, so " " is rejected here.
                        mensaje = "Ingrese la URL del servidor"
                        return@Button
                    }
                    // Retrofit needs the base URL to end in '/'.
                    val base = texto.trim().let { if (it.endsWith("/")) it else "$it/" }
                    guardando = true
                    scope.launch {
                        // Any exception from building the client or making the call, such as an
                        // unreachable host or a malformed URL, counts as no answer, just like a
                        // non-2xx status.
                        val responde = try {
                            // A throwaway client for the typed base URL, not the app's current
                            // one, so the probe reaches the candidate server.
                            ApiClient.create(sessionManager, base).health().isSuccessful
                        } catch (e: Exception) {
                            false
                        }
                        // Reset before branching, so the button is enabled again whether the probe
                        // passed or failed.
                        guardando = false
                        if (responde) {
                            // Stored only after a successful probe, and always in the
                            // slash-terminated form, so a URL typed without a trailing slash is
                            // stored and passed to onGuardado with one.
                            sessionManager.guardarServidor(base)
                            onGuardado(base)
                        } else {
                            // The message shows the normalized base, trailing slash included;
                            // ConfiguracionTest matches it against stub.url, which ends in '/'.
                            mensaje = "No se pudo conectar con $base"
                        }
                    }
                },
                enabled = !guardando,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            ) { Text("Guardar") }
        }
    }
}
