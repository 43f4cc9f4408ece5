/*
 * Declares the restaurant API for Retrofit. Every endpoint is a suspend function returning
 * Response, so callers check the status and body themselves instead of getting an HttpException on
 * error codes. Paths are relative to the base URL set in ApiClient. Table codes travel as String
 * path segments and comanda correlatives as Int segments. Bodies and replies go through the
 * client's Gson converter.
 */
package com.galdeza.restaurante.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

// Endpoints de la API
interface ApiService {

    /**
     * Response<Unit> discards any body, so the health check is judged by its status code alone.
     */
    @GET("api/health")
    suspend fun health(): Response<Unit>

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    @GET("api/mesas")
    suspend fun getMesas(): Response<List<Salon>>

    /**
     * Retrofit URL-encodes code, so a slash in it stays inside one segment.
     */
    @POST("api/mesas/{code}/unlock")
    suspend fun unlockMesa(@Path("code") code: String): Response<UnlockResponse>

    @GET("api/menu")
    suspend fun getDepartamentos(): Response<List<Departamento>>

    // type_price: 0 por defecto
    @GET("api/menu/{departmentCode}/productos")
    suspend fun getProductos(
        @Path("departmentCode") departmentCode: String,
        @Query("type_price") typePrice: Int = 0
    ): Response<List<Producto>>

    @GET("api/menu/comentarios/{grupo}")
    suspend fun getComentarios(@Path("grupo") grupo: String): Response<List<Comentario>>

    // Búsqueda de productos por texto, sin filtrar por departamento
    @GET("api/menu/buscar")
    suspend fun buscarProductos(
        @Query("q") query: String,
        @Query("type_price") typePrice: Int = 0
    ): Response<List<Producto>>

    @POST("api/mesas/{code}/abrir")
    suspend fun abrirMesa(@Path("code") code: String): Response<AbrirMesaResponse>

    @POST("api/comandas/{correlative}/items")
    suspend fun agregarItem(
        @Path("correlative") correlative: Int,
        @Body body: AgregarItemRequest
    ): Response<AgregarItemResponse>

    /**
     * Deletes a single line of the comanda; the empty Unit reply leaves only the status to
     * inspect.
     */
    @DELETE("api/comandas/{correlative}/items/{line}")
    suspend fun eliminarItem(
        @Path("correlative") correlative: Int,
        @Path("line") line: Int
    ): Response<Unit>

    @POST("api/comandas/{correlative}/enviar")
    suspend fun enviarComanda(@Path("correlative") correlative: Int): Response<EnviarComandaResponse>

    @GET("api/mesas/{code}/cuenta")
    suspend fun getCuenta(@Path("code") code: String): Response<CuentaResponse>

    @POST("api/mesas/{code}/precuenta")
    suspend fun imprimirPrecuenta(@Path("code") code: String): Response<PrecuentaResponse>

    @POST("api/mesas/{code}/enviar-caja")
    suspend fun enviarACaja(@Path("code") code: String): Response<EnviarACajaResponse>

    /**
     * The payment is sent as a Gson JSON body, not as path values.
     */
    @POST("api/pagos")
    suspend fun registrarPago(@Body body: PagoRequest): Response<PagoResponse>
}
