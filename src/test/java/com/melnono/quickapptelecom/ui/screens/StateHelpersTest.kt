/*
 * Checks that the registration phone and password states start empty and keep typed values across
 * a save and restore through SaveableStateRegistry. It also checks that the dismiss action for the
 * convert-gains dialog clears its flag.
 */
package com.melnono.quickapptelecom.ui.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StateHelpersTest {
    // StateRestorationTester's save is not implemented on desktop Compose, so its steps are done
    // here: save the registry, dispose the content, then compose it again on the saved values.
    @Test
    fun registrationStatesStartEmptyAndSurviveRestore() = runComposeUiTest {
        // A registry with no restored values, whose predicate lets any value be saved.
        var registry by mutableStateOf(SaveableStateRegistry(null) { true })
        var shown by mutableStateOf(true)
        lateinit var phone: MutableState<String>
        lateinit var password: MutableState<String>
        setContent {
            CompositionLocalProvider(LocalSaveableStateRegistry provides registry) {
                // Turning this off disposes the two states. Turning it back on creates them again,
                // reading from whatever registry is then provided.
                if (shown) {
                    phone = RegistrationPhoneNumberState()
                    password = RegistrationPasswordState()
                }
            }
        }
        assertEquals("", phone.value)
        assertEquals("", password.value)
        phone.value = "0555123456"
        password.value = "secret"
        runOnIdle {
            // performSave collects the values typed above. The new registry hands them back when
            // the states are created again.
            registry = SaveableStateRegistry(registry.performSave()) { true }
            shown = false
        }
        runOnIdle { shown = true }
        waitForIdle()
        assertEquals("0555123456", phone.value)
        assertEquals("secret", password.value)
    }

    @Test
    fun convertGainsDismissHidesDialog() {
        val shown = mutableStateOf(true)
        // The helper returns the dismiss action. It is called at once, here, outside any
        // composition.
        ConvertGainsDialogDismiss(shown)()
        assertFalse(shown.value)
    }
}
