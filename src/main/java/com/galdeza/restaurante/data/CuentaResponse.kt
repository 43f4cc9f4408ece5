/*
 * Groups one SalesOperationHeader with a list of SalesOperationDetail entries.
 */
package com.galdeza.restaurante.data

data class CuentaResponse(
    val header: SalesOperationHeader,
    val details: List<SalesOperationDetail>
)
