/*
 * Cancels a pending delete by clearing the item selected for removal; nothing is sent to the
 * server.
 */
package com.galdeza.restaurante.ui

import androidx.compose.runtime.MutableState
import com.galdeza.restaurante.data.SalesOperationDetail

class CancelarEliminarAction(
    private val itemParaEliminarState: MutableState<SalesOperationDetail?>,
) : () -> Unit {
    override fun invoke() {
        itemParaEliminarState.value = null
    }
}
