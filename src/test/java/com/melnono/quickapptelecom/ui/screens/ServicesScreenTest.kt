/*
 * Drives ServicesScreen against a local stub backend through the Compose test rule. Each test sets
 * the content, waits for text to appear, then types and clicks by visible text. The stub keeps one
 * balance per test instance, and each test gets a new instance. One test calls
 * createServiceRequest directly with hand-made states to check its validation and server-error
 * paths.
 */
package com.melnono.quickapptelecom.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.melnono.quickapptelecom.model.Service
import com.melnono.quickapptelecom.model.ServiceRequirement
import com.melnono.quickapptelecom.model.ServiceResponse
import com.melnono.quickapptelecom.network.RetrofitClient
import com.melnono.quickapptelecom.stubs.BackendStub
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesScreenTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Port 0 lets the system choose a free port. The client below is built from the port the stub
     * actually bound.
     */
    private val stub = BackendStub(0)
    private val servicesService = RetrofitClient.create("http://localhost:${stub.port}/api/")

    @After
    fun stopStub() = stub.stop()

    /**
     * Polls up to 10 seconds for any node containing the text. Network replies arrive off the test
     * clock, so a plain idle wait would not cover them.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for the list to load before clicking the row, which opens the details dialog.
     */
    private fun open(name: String) {
        rule.setContent { ServicesScreen(servicesService) }
        waitFor(name)
        rule.onNodeWithText(name).performClick()
    }

    @Test
    fun buyingByQuantityShowsNewBalance() {
        open("Flexy credit")
        // The only text field shown for this service is the quantity input.
        rule.onNode(hasSetTextAction()).performTextInput("12")
        // The test expects 12 units of this service to total 120.00 DA before anything is sent.
        rule.onNodeWithText("Total: 120.00 DA").assertIsDisplayed()
        rule.onNodeWithText("Confirm").performClick()
        waitFor("Request successful")
        rule.onNodeWithText("New balance: 4880.00 DA").assertIsDisplayed()
        // The expected gain is 3% of the 120.00 spent: 120 × 3 / 100 = 3.60.
        rule.onNodeWithText("Gain: 3.60 DA").assertIsDisplayed()
    }

    @Test
    fun invalidQuantityKeepsConfirmDisabled() {
        open("Flexy credit")
        // The test expects 200 to fall outside the allowed quantities, so Confirm stays disabled
        // and no request is sent.
        rule.onNode(hasSetTextAction()).performTextInput("200")
        rule.onNodeWithText("Invalid quantity").assertIsDisplayed()
        rule.onNodeWithText("Confirm").assertIsNotEnabled()
    }

    @Test
    fun billAboveBalanceShowsErrorInOpenDialog() {
        open("Electricity bill")
        // Requirement fields are found by their French label, with the asterisk that marks them as
        // required.
        rule.onNodeWithText("Référence de la facture *").performTextInput("REF-77")
        rule.onNodeWithText("Bill amount").performTextInput("10000")
        // The expected total is the entered 10000 plus 2%: 10000 × 1.02 = 10200.
        rule.onNodeWithText("Total: 10200.00 DA").assertIsDisplayed()
        rule.onNodeWithText("Confirm").performClick()
        waitFor("Insufficient balance")
        // The server's refusal appears inside the details dialog, which stays open.
        rule.onNodeWithText("Service details").assertIsDisplayed()
    }

    @Test
    fun failedListShowsErrorAndRetry() {
        // A wrong path makes the list call answer 404, and the screen turns that into the
        // status-code message.
        rule.setContent { ServicesScreen(RetrofitClient.create("http://localhost:${stub.port}/missing/")) }
        waitFor("Server error: 404")
        rule.onNodeWithText("Retry").assertIsDisplayed()
    }

    @Test
    fun createServiceRequestReportsBlankRequirementAndUnknownService() = runBlocking {
        val phone = ServiceRequirement("phone", "Phone number", "رقم الهاتف", "Numéro de téléphone")
        val selected = mutableStateOf<Service?>(Service("svc-internet", "Internet pack", 1500.0, hasRequirements = true, requirements = listOf(phone)))
        val loading = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        val step = mutableStateOf("confirm")
        suspend fun request() = createServiceRequest(
            englishServiceStrings, servicesService, { Job() }, selected, loading, error, mutableStateOf(mapOf("phone" to " ")),
            mutableStateOf(""), mutableStateOf(""), mutableStateOf<ServiceResponse?>(null), mutableStateOf(false), mutableStateOf(true), step
        )
        request()
        assertEquals("Error: Please fill in all required fields: Phone number", error.value)
        assertFalse(loading.value)
        assertEquals("details", step.value)
        selected.value = Service("svc-unknown", "Ghost", 1.0)
        request()
        assertEquals("Server error: 404", error.value)
    }

    @Test
    fun imageUrlsKeepFullUrlsAndResolveRelativePaths() {
        assertNull(getImageUrl(" "))
        assertEquals("data:image/png;base64,AA==", getImageUrl("data:image/png;base64,AA=="))
        assertEquals("https://cdn.test/a.png", getImageUrl("https://cdn.test/a.png"))
        // With api.baseUrl unset, the client falls back to its localhost default, and the relative
        // path is resolved against it.
        assertEquals("http://localhost:8080/api/images/mobile.png", getImageUrl("images/mobile.png"))
    }
}
