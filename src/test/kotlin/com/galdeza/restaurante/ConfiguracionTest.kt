/*
 * UI tests of the server screen. ConfiguracionTest starts with nothing stored: a URL typed without
 * its trailing slash is saved with it and leads to the login screen, while a blank URL or a dead
 * server saves nothing. AjustesTest starts logged in and opens settings from the tables screen. It
 * checks that Volver discards an edit, and that Guardar switches servers and falls back to login.
 */
package com.galdeza.restaurante

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.StubServer

class ConfiguracionTest : AppTest(Inicio.NADA) {

    @Test
    fun primerInicioGuardaElServidorYPasaAlLogin() {
        esperarTexto("Guardar")
        // The suffix is removed so the test also checks that the screen adds the '/' back, since
        // the stored value must equal stub.url.
        escribir("URL del servidor", stub.url.removeSuffix("/"))
        pulsar("Guardar")
        esperarTexto("Ingresar")
        assertEquals(stub.url, runBlocking { sessionManager.currentServerUrl() })
    }

    @Test
    fun urlEnBlancoOSinServidorNoSeGuarda() {
        esperarTexto("Guardar")
        escribir("URL del servidor", " ")
        pulsar("Guardar")
        esperarTexto("Ingrese la URL del servidor")
        // Starting and then stopping a server yields a port nothing listens on any more, so the
        // health probe fails.
        val apagado = StubServer().start().also { it.stop() }.url
        escribir("URL del servidor", apagado)
        pulsar("Guardar")
        esperarTexto("No se pudo conectar con $apagado")
        assertNull(runBlocking { sessionManager.currentServerUrl() })
    }
}

class AjustesTest : AppTest(Inicio.SESION) {

    @Test
    fun ajustesVuelveSinGuardarOCambiaElServidor() {
        val otro = StubServer().start()
        try {
            esperarTexto("SALÓN PRINCIPAL")
            compose.onNodeWithContentDescription("Ajustes").performClick()
            // The field shows the URL currently stored.
            esperarTexto(stub.url)
            escribir("URL del servidor", otro.url)
            compose.onNodeWithContentDescription("Volver").performClick()
            esperarTexto("SALÓN PRINCIPAL")
            assertEquals(stub.url, runBlocking { sessionManager.currentServerUrl() })

            // The next requests go to the new server, which does not know this session.
            compose.onNodeWithContentDescription("Ajustes").performClick()
            esperarTexto(stub.url)
            escribir("URL del servidor", otro.url)
            pulsar("Guardar")
            esperarTexto("Ingresar")
            assertEquals(otro.url, runBlocking { sessionManager.currentServerUrl() })
        } finally {
            otro.stop()
        }
    }
}
