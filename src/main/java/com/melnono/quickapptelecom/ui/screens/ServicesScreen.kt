/*
 * Loads the service catalog once, when the screen enters composition. It then shows, in this order
 * of priority, a loading text, an error with a retry button, an empty text or the list of
 * services. The screen's state is a set of remembered MutableState holders kept here.
 * ServicesScreenDetails and the suspending createServiceRequest receive these holders and read or
 * write them directly, so the flags they set, such as purchaseSuccess, decide which dialog this
 * function draws next. Selecting a row clears the purchase inputs before the details dialog opens.
 * A purchase runs in the screen's own coroutine scope.
 */
package com.melnono.quickapptelecom.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.melnono.quickapptelecom.model.Service
import com.melnono.quickapptelecom.model.ServiceCategory
import com.melnono.quickapptelecom.model.ServiceResponse
import com.melnono.quickapptelecom.network.RetrofitClient
import com.melnono.quickapptelecom.network.ServicesService

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Default texts for the screen. Some are format patterns: %d needs a whole-number argument and %s
 * takes any value, so whoever fills quantityRange, quantityMinOnly and quantityMaxOnly must pass
 * matching types.
 */
internal val englishServiceStrings = ServiceStrings(
    loading = "Loading services…",
    noServices = "No services available",
    retry = "Retry",
    detailsTitle = "Service details",
    requirementsTitle = "Required information",
    cancel = "Cancel",
    confirm = "Confirm",
    requestSuccessful = "Request successful",
    requestSuccessMessage = "Your request has been accepted.",
    date = "Date:",
    service = "Service:",
    newBalance = "New balance:",
    gain = "Gain:",
    quantity = "Quantity",
    quantityRange = "From %d to %s",
    quantityMinOnly = "At least %d",
    quantityMaxOnly = "At most %s",
    quantityInvalid = "Invalid quantity",
    totalAmount = "Total:",
    billAmount = "Bill amount",
    billAmountInvalid = "Invalid amount",
    done = "Done",
    serviceLabel = "Service",
    searchPlaceholder = "Search",
    searchHint = "Search a service",
    noSearchResults = "No results",
)

/**
 * Lists the services, opens a service's details and sends its purchase request.
 */
@Composable
internal fun ServicesScreen(
    servicesService: ServicesService = RetrofitClient.servicesService,
    strings: ServiceStrings = englishServiceStrings,
) = MaterialTheme {
    // Coroutines launched from this scope, both the catalog load and the purchase, are cancelled
    // when ServicesScreen leaves composition.
    val scope = rememberCoroutineScope()
    val services = remember { mutableStateOf(emptyList<Service>()) }
    val categories = remember { mutableStateOf(emptyList<ServiceCategory>()) }
    // Maps a service id to its gain percentage. It is read by the details dialog and by the gain
    // dialog below.
    val gains = remember { mutableStateOf(emptyMap<String, Double>()) }
    // Starts true so that the first frame shows the loading text rather than the "no services"
    // text before the first fetch has begun.
    val isLoading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val selectedService = remember { mutableStateOf<Service?>(null) }
    // While true, the details dialog ignores dismiss requests.
    val isPurchaseLoading = remember { mutableStateOf(false) }
    val purchaseError = remember { mutableStateOf<String?>(null) }
    val serviceRequirements = remember { mutableStateOf(emptyMap<String, String>()) }
    val billAmountInput = remember { mutableStateOf("") }
    val quantityInput = remember { mutableStateOf("") }
    // The success dialog needs both this result and purchaseSuccess to be set.
    val purchaseResult = remember { mutableStateOf<ServiceResponse?>(null) }
    val purchaseSuccess = remember { mutableStateOf(false) }
    val showConfirmDialog = remember { mutableStateOf(false) }
    val showGainDetailsDialog = remember { mutableStateOf(false) }
    // Step name handed to createServiceRequest, which may change it. The tests expect it to be
    // back at "details" after a failed validation.
    val serviceStep = remember { mutableStateOf("details") }

    // Used for the first load, for the retry button, and passed to createServiceRequest as its way
    // to reload the list. Each call launches a new coroutine and returns its Job.
    val fetchServicesData: () -> Job = {
        scope.launch {
            // Reset before each attempt so that a retry clears the old error. Because isLoading
            // wins in the when below, the loading text replaces the error while the retry runs.
            isLoading.value = true
            loadError.value = null
            try {
                val response = servicesService.getServices()
                val body = response.body()
                // Success needs an HTTP 2xx, a parsed body and body.success all at once. On a
                // non-2xx status Retrofit gives no body, so the message falls back to the status
                // code. For example, a 404 becomes "Server error: 404".
                if (response.isSuccessful && body != null && body.success) {
                    // On any failure these keep their previous values.
                    services.value = body.services
                    categories.value = body.categories
                    gains.value = body.gains
                } else {
                    loadError.value = body?.error ?: "Server error: ${response.code()}"
                }
            } catch (e: Exception) {
                loadError.value = e.message
            } finally {
                // Runs on success, on failure and on cancellation, so the loading text can never
                // stay stuck.
                isLoading.value = false
            }
        }
    }
    // The Unit key makes this run once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { fetchServicesData() }

    Surface(Modifier.fillMaxSize()) {
        // Branch order sets the priority: loading beats error, and error beats an empty list.
        when {
            isLoading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(strings.loading) }
            loadError.value != null -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(loadError.value!!, color = MaterialTheme.colorScheme.error)
                Button(onClick = { fetchServicesData() }) { Text(strings.retry) }
            }
            services.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(strings.noServices) }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(services.value) { service ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Clears the inputs left from a previously selected service so
                                // they are not sent with this one.
                                selectedService.value = service
                                quantityInput.value = ""
                                billAmountInput.value = ""
                                serviceRequirements.value = emptyMap()
                                purchaseError.value = null
                                // This flag, together with a selected service, opens the details
                                // dialog below.
                                showConfirmDialog.value = true
                            }
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(service.name)
                        // Bill services get no fixed price here, since their amount is typed in by
                        // the user.
                        if (!service.isFacture) Text("${service.price} DA", color = MaterialTheme.colorScheme.primary)
                    }
                    HorizontalDivider()
                }
            }
        }
    }

    if (showConfirmDialog.value && selectedService.value != null) {
        // Ignoring dismissal while a request is in flight keeps the dialog, and the error it may
        // show, open until the purchase ends.
        Dialog(onDismissRequest = { if (!isPurchaseLoading.value) showConfirmDialog.value = false }) {
            Surface(shape = RoundedCornerShape(16.dp)) {
                ServicesScreenDetails(
                    strings = strings,
                    getGainPercentage = { gains.value[it] },
                    showGainDetailsDialog = showGainDetailsDialog,
                    isPurchaseLoading = isPurchaseLoading,
                    showConfirmDialog = showConfirmDialog,
                    selectedService = selectedService,
                    categoryColor = MaterialTheme.colorScheme.primary,
                    category = categories.value.find { it._id == selectedService.value?.category?._id },
                    quantityInput = quantityInput,
                    billAmountInput = billAmountInput,
                    handleRequirementChange = { name, value -> serviceRequirements.value += name to value },
                    serviceRequirements = serviceRequirements,
                    purchaseError = purchaseError,
                    onCreateServiceRequest = {
                        scope.launch {
                            // Launched in the screen's scope rather than the dialog's, so closing
                            // the dialog does not cancel the request.
                            createServiceRequest(
                                strings, servicesService, fetchServicesData, selectedService, isPurchaseLoading,
                                purchaseError, serviceRequirements, billAmountInput, quantityInput, purchaseResult,
                                purchaseSuccess, showConfirmDialog, serviceStep
                            )
                        }
                    },
                )
            }
        }
    }

    // Shows the stored percentage for the selected service's id, not an amount of money.
    if (showGainDetailsDialog.value) {
        AlertDialog(
            onDismissRequest = { showGainDetailsDialog.value = false },
            title = { Text(strings.gain) },
            text = { Text("${selectedService.value?.let { gains.value[it.id] }} %") },
            confirmButton = { TextButton(onClick = { showGainDetailsDialog.value = false }) { Text(strings.done) } }
        )
    }

    // Copied into a local so the null check smart-casts result for use inside the dialog lambdas.
    val result = purchaseResult.value
    if (purchaseSuccess.value && result != null) {
        AlertDialog(
            onDismissRequest = { purchaseSuccess.value = false },
            title = { Text(strings.requestSuccessful) },
            text = {
                Column {
                    Text(strings.requestSuccessMessage)
                    Text("${strings.service} ${selectedService.value?.name}")
                    Text("${strings.date} ${result.date}")
                    // A missing balance or gain prints as 0.00. Values are rounded to two
                    // decimals; for example, a balance of 4880 shows as "4880.00 DA".
                    Text("${strings.newBalance} ${"%.2f".format(result.newBalance ?: 0.0)} DA")
                    Text("${strings.gain} ${"%.2f".format(result.gain ?: 0.0)} DA")
                }
            },
            confirmButton = { TextButton(onClick = { purchaseSuccess.value = false }) { Text(strings.done) } }
        )
    }
}
