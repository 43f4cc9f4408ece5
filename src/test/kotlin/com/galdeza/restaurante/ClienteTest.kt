/*
 * Calls the client directly against a StubServer, with no UI. The test covers health, login and
 * token storage, comments by department, and opening a table and adding an item. It ends with two
 * partial payments that close the sale, then logout. Along the way it checks the money arithmetic
 * and the table status moving from OCUPADA to LIBRE once the payments cover the total.
 */
package com.galdeza.restaurante

import androidx.datastore.preferences.core.edit
import com.galdeza.restaurante.data.AgregarItemRequest
import com.galdeza.restaurante.data.ApiClient
import com.galdeza.restaurante.data.ApiService
import com.galdeza.restaurante.data.LoginRequest
import com.galdeza.restaurante.data.Pago
import com.galdeza.restaurante.data.PagoRequest
import com.galdeza.restaurante.data.SessionManager
import com.galdeza.restaurante.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/** The client calls that no screen makes, through ApiClient against the stub. */
@RunWith(RobolectricTestRunner::class)
class ClienteTest {
    private val stub = StubServer().start()

    @After
    fun parar() = stub.stop()

    @Test
    fun comentariosPagosSaludYSesion() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // Wiped first so a token left in the shared DataStore by another test cannot leak in.
        app.dataStore.edit { it.clear() }
        val sesion = SessionManager(app)
        val api = ApiClient.create(sesion, stub.url)
        // health needs no token; the stub answers 200 with an empty object.
        assertEquals(200, api.health().code())

        val login = api.login(LoginRequest("M01", "1234")).body()!!
        sesion.guardarSesion(login)
        assertEquals(login.token, sesion.tokenFlow.first())
        assertEquals(listOf("Sin hielo", "Sin azúcar"), api.getComentarios("BEB").body()!!.map { it.description })

        // The correlative identifies the sale in the item and payment calls that follow.
        val venta = api.abrirMesa("T1").body()!!.saleCorrelative
        // 2 x 2.50 $ x 40 Bs = 200.00 Bs, plus 16 % tax = 232.00 Bs
        assertEquals(232.0, api.agregarItem(venta, AgregarItemRequest("B001", 2.0)).body()!!.total, 0.001)
        // 100 of 232 leaves the sale open, so T1 is still OCUPADA.
        assertEquals(100.0, api.registrarPago(PagoRequest(venta, "T1", listOf(Pago("EFECTIVO", 100.0)))).body()!!.totalPagado, 0.001)
        assertEquals("OCUPADA", estadoDe("T1", api))
        // The running total 100 + 132 = 232 reaches the bill, so the stub closes the sale and T1
        // reads LIBRE.
        assertEquals(232.0, api.registrarPago(PagoRequest(venta, "T1", listOf(Pago("TARJETA", 132.0)))).body()!!.totalPagado, 0.001)
        assertEquals("LIBRE", estadoDe("T1", api))

        sesion.cerrarSesion()
        // After cerrarSesion the token flow emits null.
        assertNull(sesion.tokenFlow.first())
    }

    /**
     * Flattens the tables of every salon and takes the one with the code; first throws if none
     * matches.
     */
    private suspend fun estadoDe(mesa: String, api: ApiService) =
        api.getMesas().body()!!.flatMap { it.mesas }.first { it.code == mesa }.status
}
