/*
 * Shared base for the Robolectric UI tests of MainActivity. Each subclass picks an Inicio value.
 * The rule chain then starts a StubServer, wipes DataStore, stores the server URL and, if asked, a
 * valid or an unknown session, all before the compose rule launches the activity, so the app reads
 * that state at startup. Helpers wait for text, type into fields, click, and build a second
 * authenticated client for acting as another waiter.
 */
package com.galdeza.restaurante

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import com.galdeza.restaurante.data.ApiClient
import com.galdeza.restaurante.data.ApiService
import com.galdeza.restaurante.data.LoginRequest
import com.galdeza.restaurante.data.SessionManager
import com.galdeza.restaurante.data.dataStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.StubServer

/** What is stored when MainActivity starts. */
enum class Inicio { NADA, SERVIDOR, SESION, SESION_DESCONOCIDA }

/**
 * MainActivity under Robolectric, talking to a fresh stub server on this machine at stub.url + ruta.
 * The session the app finds at start is stored before the activity launches (DataStore is one per
 * process, so it is cleared first).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(private val inicio: Inicio, private val ruta: String = "") {
    /**
     * A new instance per test, since JUnit 4 builds the test class once per test method, so each
     * test gets its own port and in-memory state.
     */
    val stub = StubServer()
    val sessionManager by lazy { SessionManager(RuntimeEnvironment.getApplication()) }

    // Coroutines resumed off the main thread (OkHttp, DataStore) continue on the test's main thread,
    // as they do on the app's main dispatcher, not unconfined where they resumed.
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * The outer rule wraps compose: before() finishes (server up, preferences written) before the
     * activity launches, and after() runs once the activity is torn down.
     */
    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            stub.start()
            runBlocking {
                RuntimeEnvironment.getApplication().dataStore.edit { it.clear() }
                // SERVIDOR and both session modes store the URL plus ruta; ErrorServidorTest
                // passes "otro/" so every app call lands on a path the stub doesn't route.
                if (inicio != Inicio.NADA) sessionManager.guardarServidor(stub.url + ruta)
                // A login is always made, even for NADA and SERVIDOR, on a client aimed at
                // stub.url without ruta, so it succeeds whatever ruta is; its result is stored
                // only in the session modes.
                val login = ApiClient.create(sessionManager, stub.url).login(LoginRequest("M01", "1234")).body()!!
                if (inicio == Inicio.SESION) sessionManager.guardarSesion(login)
                // Keeps the real user but swaps in a token the stub never issued, so the app's
                // first authenticated call is answered with 401.
                if (inicio == Inicio.SESION_DESCONOCIDA) sessionManager.guardarSesion(login.copy(token = "desconocido"))
            }
        }

        override fun after() {
            stub.stop()
            // Compose's main dispatcher is one per JVM: a dispatch it posted that is still queued when
            // Robolectric drops the looper (e.g. from a snackbar still showing) would stall every
            // later test, so it runs now.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }).around(compose)

    /** The stub's API as another session of the given waiter, apart from the app's own. */
    fun apiComo(codigo: String, clave: String): ApiService {
        // A separate login that yields a fresh token; the stub keeps every issued token as its own
        // session, so this one and the app's live side by side.
        val token = runBlocking { ApiClient.create(sessionManager, stub.url).login(LoginRequest(codigo, clave)).body()!!.token }
        // A plain OkHttp client with a fixed Bearer header, built outside ApiClient, so it neither
        // reads nor changes the app's stored token.
        val client = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }
            .build()
        return Retrofit.Builder().baseUrl(stub.url).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
    }

    /**
     * Polls for up to 5 seconds until at least one node carries the text, matched exactly unless
     * substring is set.
     */
    fun esperarTexto(texto: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(texto, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Finds the field by its label and replaces its whole content, so an empty string clears it.
     */
    fun escribir(campo: String, texto: String) = compose.onNodeWithText(campo).performTextReplacement(texto)

    fun pulsar(texto: String) = compose.onNodeWithText(texto).performClick()
}
