/*
 * Validates the input for the selected service, sends a purchase request through the network
 * service, and reports the outcome only by writing into Compose state holders supplied by the
 * caller. It reads the chosen service, requirement values, bill amount text and quantity text,
 * then sets the loading, error, result, success and dialog flags. A successful purchase triggers a
 * data refresh through the supplied launcher. Whatever the outcome, loading ends and the step
 * returns to "details".
 */
package com.melnono.quickapptelecom.ui.screens

import android.util.Log

import androidx.compose.runtime.MutableState

import com.melnono.quickapptelecom.model.Service
import com.melnono.quickapptelecom.model.ServiceRequest
import com.melnono.quickapptelecom.model.ServiceResponse
import com.melnono.quickapptelecom.network.ServicesService

import kotlinx.coroutines.Job

internal suspend fun createServiceRequest(
    strings: ServiceStrings,
    servicesService: ServicesService,
    fetchServicesData: () -> Job,
    selectedService: MutableState<Service?>,
    isPurchaseLoading: MutableState<Boolean>,
    purchaseError: MutableState<String?>,
    serviceRequirements: MutableState<Map<String, String>>,
    billAmountInput: MutableState<String>,
    quantityInput: MutableState<String>,
    purchaseResult: MutableState<ServiceResponse?>,
    purchaseSuccess: MutableState<Boolean>,
    showConfirmDialog: MutableState<Boolean>,
    serviceStep: MutableState<String>
) {
    // With no selected service the function returns before changing any state, so loading never
    // turns on.
    val service = selectedService.value ?: return

    isPurchaseLoading.value = true
    // Clearing the earlier error first keeps a stale message from showing during a new attempt.
    purchaseError.value = null

    try {
        // Validate requirements
        if (service.hasRequirements) {
            // A requirement counts as missing when its name has no entry in the map or its value
            // is empty or only whitespace.
            val missingRequirements = service.requirements?.filter { requirement ->
                val value = serviceRequirements.value[requirement.name]
                value.isNullOrBlank()
            }

            if (missingRequirements?.isNotEmpty() == true) {
                throw Exception("Please fill in all required fields: ${missingRequirements.joinToString(", ") { it.label }}")
            }
        }

        // A comma is accepted as the decimal separator, so "12,50" parses as 12.5; zero,
        // negatives, NaN and infinity are rejected.
        val billAmount = if (service.isFacture) {
            billAmountInput.value
                .replace(',', '.')
                .toDoubleOrNull()
                ?.takeIf { it.isFinite() && it > 0.0 }
                ?: throw Exception(strings.billAmountInvalid)
        } else null

        val quantity = if (service.isFacture) {
            null
        } else if (service.useQuantity == true) {
            val minQuantity = service.minQuantity ?: 1L
            val maxQuantity = service.maxQuantity
            // A non-empty list of positive allowed values overrides the min/max range; for
            // example, the values [5, 10] reject 7 even when the minimum is 1.
            val allowedQuantities = service.quantityValues
                ?.filter { it > 0 }
                ?.distinct()
                ?.sorted()
                .orEmpty()

            // Non-numeric text yields null and throws the same quantity error as an out-of-range
            // number.
            quantityInput.value.toLongOrNull()?.also { value ->
                val isValid = if (allowedQuantities.isNotEmpty()) {
                    value in allowedQuantities
                } else {
                    value >= minQuantity && (maxQuantity == null || value <= maxQuantity)
                }

                if (!isValid) {
                    throw Exception(strings.quantityInvalid)
                }
            } ?: throw Exception(strings.quantityInvalid)
        } else {
            null
        }

        val response = servicesService.createServiceRequest(
            ServiceRequest(
                serviceId = service.id,
                requirements = if (service.hasRequirements) serviceRequirements.value else null,
                quantity = quantity,
                billAmount = billAmount
            )
        )

        if (response.isSuccessful && response.body() != null) {
            val body = response.body()
            // An HTTP success whose body has success false still counts as a failure and shows the
            // body's error text.
            if (body!!.success)
            {
                purchaseResult.value = body
                purchaseSuccess.value = true
                showConfirmDialog.value = false
                fetchServicesData()
            }
            else
            {
                purchaseError.value = body.error ?: "Service request failed"
            }
        } else {
            purchaseError.value = "Server error: ${response.code()}"
        }
    } catch (e: Exception) {
        // Validation failures are thrown as exceptions, so their messages reach the user here with
        // an "Error: " prefix.
        Log.e("ServicesScreen", "Error creating service request", e)
        purchaseError.value = "Error: ${e.message}"
    } finally {
        isPurchaseLoading.value = false
        serviceStep.value = "details"
    }
}
