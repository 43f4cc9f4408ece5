/*
 * UI tests of a table's order screen, starting logged in as M01. Helpers open a table, add a
 * product with a quantity and note, click inside a dialog, and assert that a text is absent. Tests
 * cover a table held by another waiter, filtering and search, decimal quantities, and invalid
 * quantities. Others cover deleting lines before and after the kitchen send, an offline printer,
 * the pre-bill, losing the server, and releasing the table on leaving.
 */
package com.galdeza.restaurante

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MesaDetalleTest : AppTest(Inicio.SESION) {

    private fun abrir(mesa: String) {
        esperarTexto(mesa)
        pulsar(mesa)
        esperarTexto("Platos")
    }

    /**
     * Ends by waiting for " x product", the start of the new order line, so the stub has answered
     * before the next step.
     */
    private fun agregar(departamento: String, producto: String, cantidad: String = "1", nota: String = "") {
        pulsar(departamento)
        esperarTexto(producto)
        pulsar(producto)
        escribir("Cantidad", cantidad)
        // An empty note leaves the field untouched.
        if (nota.isNotEmpty()) escribir("Observación / para", nota)
        pulsar("Agregar")
        esperarTexto(" x $producto", substring = true)
    }

    /**
     * Restricted to nodes inside a dialog, since the same labels, such as Eliminar and Cancelar,
     * also appear on the screen behind it.
     */
    private fun enDialogo(texto: String) =
        compose.onNode(hasText(texto) and hasAnyAncestor(isDialog())).performClick()

    private fun noHay(texto: String) =
        assertTrue(compose.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isEmpty())

    @Test
    fun mesaEnUsoMuestraElErrorDelServidorYVolver() {
        // Luis (M02) opens S2 first, so the stub holds it for him and M01's open is answered 409
        // with his name.
        runBlocking { apiComo("M02", "5678").abrirMesa("S2") }
        esperarTexto("Mesa 2")
        pulsar("Mesa 2")
        esperarTexto("Mesa en uso por Luis")
        pulsar("Volver")
        esperarTexto("SALÓN PRINCIPAL")
    }

    @Test
    fun departamentoYBusqueda() {
        abrir("Mesa 2")
        pulsar("Platos")
        esperarTexto("Pabellón criollo")
        // Search results replace the department's list; clearing the search brings the
        // department's products back.
        escribir("Buscar producto", "jugo")
        esperarTexto("Jugo de naranja")
        noHay("Pabellón criollo")
        escribir("Buscar producto", "")
        esperarTexto("Pabellón criollo")
        noHay("Jugo de naranja")
    }

    @Test
    fun agregarConCantidadDecimalYNota() {
        abrir("Mesa 2")
        agregar("Platos", "Arepa reina", "1.5", "sin queso")
        // 1.5 x 4.00 $ x 40 Bs = 240.00, plus 16 % tax = 278.40
        esperarTexto("1.5 x Arepa reina — Bs. 278.40")
        esperarTexto("sin queso")
        esperarTexto("Total: Bs. 278.40")
        esperarTexto("$ 6.96")
    }

    @Test
    fun cantidadInvalidaDeshabilitaAgregarYCancelarNoAgrega() {
        abrir("Mesa 2")
        pulsar("Platos")
        esperarTexto("Arepa reina")
        pulsar("Arepa reina")
        // An empty, zero or non-numeric quantity must each leave Agregar disabled.
        for (cantidad in listOf("", "0", "dos")) {
            escribir("Cantidad", cantidad)
            compose.onNode(hasText("Agregar")).assertIsNotEnabled()
        }
        escribir("Cantidad", "2")
        compose.onNode(hasText("Agregar")).assertIsEnabled()
        pulsar("Cancelar")
        noHay(" x Arepa reina")
        // Cancel added nothing, so the order total stays at zero.
        esperarTexto("Total: Bs. 0.00")
    }

    @Test
    fun eliminarCancelarYEnviadoACocina() {
        abrir("Mesa 2")
        agregar("Platos", "Arepa reina")
        agregar("Bebidas", "Café negro")
        // Index 1 is the second line's Eliminar, the Café negro line.
        eliminarLinea(1)
        enDialogo("Cancelar")
        esperarTexto("1 x Café negro — Bs. 50.00")
        eliminarLinea(1)
        enDialogo("Eliminar")
        // What is left is the Arepa alone: 1 x 4.00 $ x 40 Bs = 160.00, plus 16 % tax = 185.60.
        esperarTexto("Total: Bs. 185.60")
        noHay(" x Café negro")

        pulsar("Enviar a cocina")
        // Only the Platos line remains, and it goes to the Cocina printer, hence one item.
        esperarTexto("Impreso en: Cocina (1 items)")
        dejarPasarAviso()
        eliminarLinea(0)
        enDialogo("Eliminar")
        esperarTexto("Ya fue enviado a cocina, no se puede eliminar")
        esperarTexto("1 x Arepa reina — Bs. 185.60")
    }

    // A snackbar shows until its time is up; the next one waits for it.
    private fun dejarPasarAviso() = compose.mainClock.advanceTimeBy(5_000)

    /**
     * Picks by position among all Eliminar nodes, in the order the semantics tree lists them.
     */
    private fun eliminarLinea(linea: Int) = compose.onAllNodes(hasText("Eliminar"))[linea].performClick()

    @Test
    fun enviarACocinaConImpresoraCaidaYSinNovedades() {
        abrir("Mesa 2")
        agregar("Platos", "Arepa reina")
        agregar("Postres", "Quesillo")
        pulsar("Enviar a cocina")
        // The Postres line goes to the Repostería printer, which is offline, while the Platos line
        // prints normally.
        esperarTexto("No se pudo imprimir en: Repostería [Impresora Repostería fuera de línea] (avisar manualmente)")
        dejarPasarAviso()
        pulsar("Enviar a cocina")
        // The stub marks lines as sent even when their printer failed, so a second send finds
        // nothing new.
        esperarTexto("No hay items nuevos por enviar")
    }

    @Test
    fun precuenta() {
        abrir("Mesa 2")
        agregar("Platos", "Arepa reina")
        pulsar("Precuenta")
        esperarTexto("Precuenta enviada")
    }

    @Test
    fun sinConexionAvisaYLaPantallaSigue() {
        abrir("Mesa 2")
        agregar("Platos", "Arepa reina")
        stub.stop()
        // Adding again while the stub is down must fail with a message without leaving the screen.
        pulsar("Arepa reina")
        pulsar("Agregar")
        esperarTexto("No se pudo agregar Arepa reina", substring = true)
        dejarPasarAviso()
        pulsar("Enviar a cocina")
        esperarTexto("No se pudo enviar la comanda")
        // The button is enabled again after the failure, so the send can be retried.
        compose.onNode(hasText("Enviar a cocina")).assertIsEnabled()
        dejarPasarAviso()
        pulsar("Bebidas")
        escribir("Buscar producto", "jugo")
        compose.mainClock.advanceTimeBy(1_000)
        pulsar("Precuenta")
        esperarTexto("No se pudo imprimir")
    }

    @Test
    fun salirLiberaLaMesaConLaFlechaYConAtras() {
        val luis = apiComo("M02", "5678")
        abrir("Mesa 2")
        compose.onNodeWithContentDescription("Volver").performClick()
        esperarTexto("SALÓN PRINCIPAL")
        // Leaving with the arrow unlocked S2, so Luis now opens it with 200 instead of 409.
        assertEquals(200, runBlocking { luis.abrirMesa("S2").code() })
        runBlocking { luis.unlockMesa("S2") }

        abrir("Mesa 7")
        // The system back press must release the table just as the arrow does.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        esperarTexto("SALÓN PRINCIPAL")
        assertEquals(200, runBlocking { luis.abrirMesa("S7").code() })
    }
}
