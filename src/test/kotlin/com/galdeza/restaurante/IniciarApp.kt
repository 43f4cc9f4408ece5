/*
 * Launches MainActivity with whatever DataStore holds and prints every text and editable field
 * value of its first screen to standard output. It first waits up to five seconds for any
 * clickable node, a sign that the first screen has composed.
 */
package com.galdeza.restaurante

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): does the host's part, launching MainActivity under Robolectric, and prints
 * the texts of its first screen. Not part of the test suite (its name doesn't end in Test).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class IniciarApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun iniciar() {
        compose.waitUntil(5_000) { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // An empty substring matches every node that carries text, since every string contains "".
        for (nodo in compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()) {
            nodo.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
            nodo.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it) }
        }
    }
}
