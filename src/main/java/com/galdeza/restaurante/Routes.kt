/*
 * Route strings for navigation; the {codigo} patterns are filled by mesaDetalle and cuenta, so
 * mesaDetalle("5") gives "mesa/5".
 */
package com.galdeza.restaurante

// Constantes de rutas de navegación
object Routes {
    const val LOGIN    = "login"
    const val MESAS    = "mesas"
    const val MESA_DETALLE = "mesa/{codigo}"
    const val CUENTA   = "cuenta/{codigo}"
    const val AJUSTES  = "ajustes"
    const val CONFIG   = "config"

    fun mesaDetalle(codigo: String) = "mesa/$codigo"
    fun cuenta(codigo: String) = "cuenta/$codigo"
}
