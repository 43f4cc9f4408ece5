/*
 * Unit tests of the snackbar texts, with no app or server involved. A helper builds a
 * ComandaEnviada of three items whose printed flag is true exactly when no error is given. The
 * cases check that the name falls back to the code and then to the address, and that the error is
 * cut to 40 characters.
 */
package com.galdeza.restaurante

import com.galdeza.restaurante.data.ComandaEnviada
import com.galdeza.restaurante.data.ComandaItem
import com.galdeza.restaurante.ui.formatearComandaFallida
import com.galdeza.restaurante.ui.formatearComandaImpresa
import org.junit.Assert.assertEquals
import org.junit.Test

/** The kitchen-ticket texts of the "Enviar a cocina" snackbar. */
class FormatoComandaTest {
    private fun comanda(nombre: String?, codigo: String = "COC", error: String? = null) = ComandaEnviada(
        codigo, nombre, "cocina.local:9100", List(3) { ComandaItem("P001", "Pabellón", 1.0, null) }, error == null, error,
    )

    @Test
    fun impresaNombraElDestinoOSuRespaldoYCuentaLosItems() {
        assertEquals("Cocina (3 items)", formatearComandaImpresa(comanda("Cocina")))
        assertEquals("COC (3 items)", formatearComandaImpresa(comanda(null)))
        assertEquals("cocina.local:9100 (3 items)", formatearComandaImpresa(comanda(null, codigo = "")))
    }

    @Test
    fun fallidaMuestraHasta40CaracteresDelError() {
        assertEquals("Cocina [sin papel]", formatearComandaFallida(comanda("Cocina", error = "sin papel")))
        assertEquals("Cocina [${"x".repeat(40)}]", formatearComandaFallida(comanda("Cocina", error = "x".repeat(41))))
    }
}
