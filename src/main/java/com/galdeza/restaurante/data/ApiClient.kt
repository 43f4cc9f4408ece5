/*
 * Builds the Retrofit ApiService on an OkHttp client whose interceptors run in the order they are
 * added. The auth interceptor reads the session token and adds a Bearer header. The expiry
 * interceptor then passes the request on and clears the local session on a 401. Logging comes
 * last, so it sees the final request. Each call to create builds a new client and service.
 */
package com.galdeza.restaurante.data

import com.galdeza.restaurante.BuildConfig
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    fun create(sessionManager: SessionManager, baseUrl: String): ApiService {

        // Interceptor que agrega el Bearer token a cada request si hay sesión
        val authInterceptor = Interceptor { chain ->
            val token = runBlocking { sessionManager.currentToken() }
            // With a null token the original request goes out without an Authorization header.
            val request = if (token != null) {
                chain.request().newBuilder()
                    .addHeader("Authorization", "Bearer $token")
                    .build()
            } else {
                chain.request()
            }
            chain.proceed(request)
        }

        // Logging solo en modo debug — NUNCA logguear en release
        val logging = HttpLoggingInterceptor().apply {
            level = if (BuildConfig.DEBUG)
                HttpLoggingInterceptor.Level.BODY
            else
                HttpLoggingInterceptor.Level.NONE
            // Even at BODY level, the Authorization header is shown redacted in the logs.
            redactHeader("Authorization")
        }

        // Si el servidor responde 401, limpiar sesión local
        val sessionExpiredInterceptor = Interceptor { chain ->
            val response = chain.proceed(chain.request())
            // The 401 response is still returned to the caller after the session is cleared.
            if (response.code == 401) {
                runBlocking { sessionManager.cerrarSesion() }
            }
            response
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(sessionExpiredInterceptor)
            .addInterceptor(logging)
            .build()

        // Retrofit needs baseUrl to end in a slash; relative paths such as api/mesas are resolved
        // against it.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
