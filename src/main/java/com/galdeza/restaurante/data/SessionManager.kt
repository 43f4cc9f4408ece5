/*
 * Keeps session data in a DataStore preferences file: a login writes the token, user code and name
 * in one edit, logout removes those three, and the server URL is stored separately and survives
 * logout.
 */
package com.galdeza.restaurante.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The property delegate yields one DataStore per process for the file named sesion; creating a
 * second store for that same file would fail.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "sesion")

/**
 * Persiste el token, el usuario autenticado y la URL del servidor con DataStore.
 */
class SessionManager(private val context: Context) {

    private val tokenKey = stringPreferencesKey("token")
    private val userCodeKey = stringPreferencesKey("user_code")
    private val userNameKey = stringPreferencesKey("user_name")

    // Emits the token again on every preference change, and null once the session is closed.
    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[tokenKey] }

    // Reads only the current snapshot and then stops collecting.
    suspend fun currentToken(): String? = context.dataStore.data.first()[tokenKey]

    suspend fun guardarSesion(login: LoginResponse) {
        context.dataStore.edit {
            it[tokenKey] = login.token
            it[userCodeKey] = login.user.code
            it[userNameKey] = login.user.description
        }
    }

    suspend fun cerrarSesion() {
        context.dataStore.edit {
            it.remove(tokenKey)
            it.remove(userCodeKey)
            it.remove(userNameKey)
        }
    }

    private val serverUrlKey = stringPreferencesKey("server_url")

    suspend fun currentServerUrl(): String? = context.dataStore.data.first()[serverUrlKey]

    suspend fun guardarServidor(url: String) {
        context.dataStore.edit { it[serverUrlKey] = url }
    }
}
