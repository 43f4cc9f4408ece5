/*
 * Signs a waiter in with a code and password against the given ApiService. Blank input is rejected
 * before any request is made. Otherwise a coroutine posts a LoginRequest, stores the returned
 * session through SessionManager and calls onLogueado. If the login fails, it shows the server's
 * error text, a fallback with the HTTP status, or a connection message. The button is disabled
 * while the request runs.
 */
package com.galdeza.restaurante.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.galdeza.restaurante.R
import com.galdeza.restaurante.data.ApiService
import com.galdeza.restaurante.data.LoginRequest
import com.galdeza.restaurante.data.SessionManager
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    api: ApiService,
    sessionManager: SessionManager,
    onLogueado: () -> Unit,
) {
    // Plain text state that survives recomposition; the screen keeps no other copy of the
    // credentials.
    var codigo by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Guards against double submits; it is cleared after the try, so it resets on success, on
    // failure and after an exception alike.
    var entrando by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.logo_brioche), contentDescription = "Logo", modifier = Modifier.size(120.dp))
        OutlinedTextField(
            value = codigo,
            onValueChange = { codigo = it },
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
            label = { Text("Código") },
            singleLine = true,
        )
        OutlinedTextField(
            value = clave,
            onValueChange = { clave = it },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Clave") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
        Button(
            onClick = {
                // Blank fields are not sent.
                if (codigo.isBlank() || clave.isBlank()) {
                    error = "Ingrese código y clave"
                    return@Button
                }
                entrando = true
                scope.launch {
                    try {
                        // Only the code is trimmed; the password is sent exactly as typed, so
                        // surrounding spaces are part of it.
                        val resp = api.login(LoginRequest(codigo.trim(), clave))
                        val sesion = resp.body()
                        // A 2xx response with an empty body counts as a failure and falls into the
                        // error branch.
                        if (resp.isSuccessful && sesion != null) {
                            // The session is stored before onLogueado runs, so the next screen
                            // finds the token already saved.
                            sessionManager.guardarSesion(sesion)
                            onLogueado()
                        } else {
                            // When mensajeError returns null for the error body, the status code
                            // is shown instead, for example "No se pudo ingresar (500)"; LoginTest
                            // expects the stub's 401 message "Usuario o clave incorrectos" to come
                            // through here.
                            error = mensajeError(resp.errorBody()?.string()) ?: "No se pudo ingresar (${resp.code()})"
                        }
                    } catch (e: Exception) {
                        // Network and conversion exceptions land here, and the exception's message
                        // is appended to the text.
                        error = "No se pudo conectar: ${e.message}"
                    }
                    // Runs after every branch, including a caught exception, so the button is
                    // usable again.
                    entrando = false
                }
            },
            enabled = !entrando,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        ) { Text("Ingresar") }
    }
}
