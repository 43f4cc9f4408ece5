/*
 * UI tests of a table's bill. A second client, logged in as the same waiter M01, opens table S2
 * and adds two items behind the app's back. The app then opens that table, shows the bill in Bs
 * and dollars, and sends it to the cashier. Other tests first pay the sale off so the server's "no
 * open bill" error reaches the screen, then stop the stub to check the connection error.
 */
package com.galdeza.restaurante

import com.galdeza.restaurante.data.AgregarItemRequest
import com.galdeza.restaurante.data.ApiService
import com.galdeza.restaurante.data.Pago
import com.galdeza.restaurante.data.PagoRequest
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class CuentaTest : AppTest(Inicio.SESION) {

    /**
     * Same waiter as the app's session, so the stub's holder check lets the app open the table
     * this client opened.
     */
    private val ana: ApiService by lazy { apiComo("M01", "1234") }

    /** Mesa 2 with 2 x Pabellón criollo, opened by the same waiter and shown open in the app. */
    private fun abrirMesa2(): Int {
        val venta = runBlocking {
            // also hands back the correlative while adding the item; the add's response is
            // ignored.
            ana.abrirMesa("S2").body()!!.saleCorrelative.also { ana.agregarItem(it, AgregarItemRequest("P001", 2.0)) }
        }
        esperarTexto("Mesa 2")
        pulsar("Mesa 2")
        esperarTexto("Comanda actual")
        return venta
    }

    /** Mesa 2 as above, showing its bill. */
    private fun verCuenta(): Int = abrirMesa2().also {
        pulsar("Ver cuenta")
        esperarTexto("2 x Pabellón criollo")
    }

    @Test
    fun verCuentaYEnviarACaja() {
        verCuenta()
        // 2 x 8.50 $ x 40 Bs = 680.00 Bs, plus 16 % tax = 788.80 Bs = 19.72 $
        esperarTexto("Bs. 788.80")
        esperarTexto("Total: Bs. 788.80")
        esperarTexto("$ 19.72")
        pulsar("Enviar a caja")
        esperarTexto("SALÓN PRINCIPAL")
        val mesa = runBlocking { ana.getMesas().body()!!.flatMap { it.mesas }.first { it.code == "S2" } }
        // Sending to the cashier flags the sale, so the stub reports the table as CUENTA_PEDIDA
        // instead of OCUPADA.
        assertEquals("CUENTA_PEDIDA", mesa.status)
    }

    @Test
    fun cajaRechazaUnaCuentaYaCerrada() {
        val venta = verCuenta()
        // Paying the full 788.80 closes the sale on the stub while the app still shows the bill.
        runBlocking { ana.registrarPago(PagoRequest(venta, "S2", listOf(Pago("EFECTIVO", 788.80)))) }
        pulsar("Enviar a caja")
        esperarTexto("La mesa no tiene una cuenta abierta")
        // The bill stays on screen after the rejected send.
        esperarTexto("2 x Pabellón criollo")
    }

    @Test
    fun cuentaYaCerradaOSinConexionMuestraElError() {
        val venta = abrirMesa2()
        runBlocking { ana.registrarPago(PagoRequest(venta, "S2", listOf(Pago("EFECTIVO", 788.80)))) }
        pulsar("Ver cuenta")
        esperarTexto("La mesa no tiene una cuenta abierta")
        compose.onNodeWithContentDescription("Volver").performClick()
        esperarTexto("Comanda actual")
        // With the stub stopped, the next request fails at the connection level rather than with
        // an HTTP status.
        stub.stop()
        pulsar("Ver cuenta")
        esperarTexto("Error de conexión", substring = true)
    }
}
