/*
 * Login screen tests with only the server stored: the right code and password store a token and
 * open the tables, while a blank field or a wrong password stores none. SesionVencidaTest starts
 * with a token the stub never issued and expects the app to drop it and return to login.
 */
package com.galdeza.restaurante

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : AppTest(Inicio.SERVIDOR) {

    @Test
    fun loginGuardaLaSesionYMuestraLasMesas() {
        esperarTexto("Ingresar")
        escribir("Código", "M01")
        escribir("Clave", "1234")
        pulsar("Ingresar")
        esperarTexto("SALÓN PRINCIPAL")
        assertNotNull(runBlocking { sessionManager.currentToken() })
    }

    @Test
    fun camposEnBlancoOClaveErradaNoEntran() {
        esperarTexto("Ingresar")
        escribir("Código", "M01")
        pulsar("Ingresar")
        esperarTexto("Ingrese código y clave")
        escribir("Clave", "9999")
        pulsar("Ingresar")
        esperarTexto("Usuario o clave incorrectos")
        assertNull(runBlocking { sessionManager.currentToken() })
    }
}

class SesionVencidaTest : AppTest(Inicio.SESION_DESCONOCIDA) {

    @Test
    fun un401BorraLaSesionYVuelveAlLogin() {
        esperarTexto("Ingresar")
        assertNull(runBlocking { sessionManager.currentToken() })
    }
}
