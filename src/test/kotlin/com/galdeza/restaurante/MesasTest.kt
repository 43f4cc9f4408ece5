/*
 * Tables screen tests. With a stored session, the app starts on the salon list, shows the tables
 * in numeric order, and after another waiter opens a table a refresh shows his name.
 * ErrorServidorTest stores a server URL with an extra path, so every call hits an unknown route
 * and the screen shows the 404 code.
 */
package com.galdeza.restaurante

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class MesasTest : AppTest(Inicio.SESION) {

    /**
     * Every node whose text contains "Mesa ", with its strings joined, in tree order.
     */
    private fun mesasEnPantalla() = compose.onAllNodes(hasText("Mesa ", substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString() }

    @Test
    fun conSesionArrancaEnMesasEnOrdenNaturalYRefrescar() {
        esperarTexto("SALÓN PRINCIPAL")
        esperarTexto("TERRAZA")
        // The stub lists "Mesa 10" first; the screen sorts the codes S2, S7, S10 by number.
        assertEquals(listOf("Mesa 2", "Mesa 7", "Mesa 10"), mesasEnPantalla())

        runBlocking { apiComo("M02", "5678").abrirMesa("T3") }
        compose.onNodeWithContentDescription("Refrescar").performClick()
        esperarTexto("Luis")
    }
}

class ErrorServidorTest : AppTest(Inicio.SESION, ruta = "otro/") {

    @Test
    fun unErrorDelServidorMuestraSuCodigo() {
        esperarTexto("Error del servidor (404)")
    }
}
