/*
 * Builds a SessionManager and hosts a Compose navigation graph whose first screen depends on the
 * stored server URL and token. AppNavGraph reads both values once in a LaunchedEffect and shows a
 * spinner until they are loaded. Only after that does it create the ApiService and the NavHost.
 * The API client is rebuilt whenever the server URL state changes, such as after configuration is
 * saved. Screens get navigation callbacks, and some of them pop earlier entries so that Back
 * cannot return to configuration or login.
 */
package com.galdeza.restaurante

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.galdeza.restaurante.data.ApiClient
import com.galdeza.restaurante.data.ApiService
import com.galdeza.restaurante.data.SessionManager
import com.galdeza.restaurante.ui.ConfiguracionScreen
import com.galdeza.restaurante.ui.CuentaScreen
import com.galdeza.restaurante.ui.LoginScreen
import com.galdeza.restaurante.ui.MesaDetalleScreen
import com.galdeza.restaurante.ui.MesasScreen
import com.galdeza.restaurante.ui.theme.ComandasTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // It is created with the application context, and the same instance is passed to every
        // screen that reads or saves settings.
        val sessionManager = SessionManager(applicationContext)
        // The screens' Scaffolds are transparent: the Surface behind them gives the dark theme's
        // background and text colours.
        setContent {
            ComandasTheme {
                Surface(Modifier.fillMaxSize()) { AppNavGraph(sessionManager) }
            }
        }
    }
}

@Composable
fun AppNavGraph(
    sessionManager: SessionManager,
    navController: NavHostController = rememberNavController(),
) {
    // listo stays false until the stored values are read. Without this gate, the NavHost would
    // choose its start destination from nulls and always open configuration.
    var listo by remember { mutableStateOf(false) }
    var serverUrl by remember { mutableStateOf<String?>(null) }
    var token by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        serverUrl = sessionManager.currentServerUrl()
        token = sessionManager.currentToken()
        listo = true
    }

    if (!listo) {
        Box(Modifier.fillMaxSize()) { CircularProgressIndicator(Modifier.align(Alignment.Center)) }
        return
    }

    // Keyed on serverUrl, so a URL saved from either configuration screen produces a new client. A
    // null URL gives a null api.
    val api: ApiService? = remember(serverUrl) {
        serverUrl?.let { ApiClient.create(sessionManager, it) }
    }

    // Order matters: a missing or blank URL leads to configuration even when a token exists. For
    // example, a set URL with a null token leads to LOGIN.
    val inicio = when {
        serverUrl.isNullOrBlank() -> Routes.CONFIG
        token == null -> Routes.LOGIN
        else -> Routes.MESAS
    }

    NavHost(navController = navController, startDestination = inicio) {
        composable(Routes.CONFIG) {
            ConfiguracionScreen(
                sessionManager = sessionManager,
                onGuardado = { url ->
                    serverUrl = url
                    navController.navigate(Routes.LOGIN) { popUpTo(Routes.CONFIG) { inclusive = true } }
                },
            )
        }
        composable(Routes.LOGIN) {
            // Without an API client, this destination renders nothing instead of failing.
            val apiLocal = api ?: return@composable
            LoginScreen(
                api = apiLocal,
                sessionManager = sessionManager,
                onLogueado = {
                    navController.navigate(Routes.MESAS) { popUpTo(Routes.LOGIN) { inclusive = true } }
                },
            )
        }
        composable(Routes.MESAS) {
            val apiLocal = api ?: return@composable
            // onSessionExpired clears the in-memory token and replaces MESAS with LOGIN, so Back
            // does not lead to the tables list.
            MesasScreen(
                api = apiLocal,
                onMesaClick = { codigo -> navController.navigate(Routes.mesaDetalle(codigo)) },
                onAjustesClick = { navController.navigate(Routes.AJUSTES) },
                onSessionExpired = {
                    token = null
                    navController.navigate(Routes.LOGIN) { popUpTo(Routes.MESAS) { inclusive = true } }
                },
            )
        }
        // This is the same screen as CONFIG but is reached from the tables list. Saving pops back
        // instead of going to login, and the new serverUrl rebuilds api.
        composable(Routes.AJUSTES) {
            ConfiguracionScreen(
                sessionManager = sessionManager,
                onVolver = { navController.popBackStack() },
                onGuardado = { url ->
                    serverUrl = url
                    navController.popBackStack()
                },
            )
        }
        composable(Routes.MESA_DETALLE) { entry ->
            val apiLocal = api ?: return@composable
            // The "codigo" argument comes from the route built by Routes.mesaDetalle. If it is
            // absent, nothing is shown.
            val codigo = entry.arguments?.getString("codigo") ?: return@composable
            MesaDetalleScreen(
                api = apiLocal,
                tableCode = codigo,
                onVerCuenta = { navController.navigate(Routes.cuenta(codigo)) },
                onVolver = { navController.popBackStack() },
            )
        }
        composable(Routes.CUENTA) { entry ->
            val apiLocal = api ?: return@composable
            val codigo = entry.arguments?.getString("codigo") ?: return@composable
            // Sending to the till pops back to MESAS and keeps it, which removes both the account
            // and table detail entries.
            CuentaScreen(
                api = apiLocal,
                tableCode = codigo,
                onEnviadoACaja = { navController.popBackStack(Routes.MESAS, inclusive = false) },
                onVolver = { navController.popBackStack() },
            )
        }
    }
}
