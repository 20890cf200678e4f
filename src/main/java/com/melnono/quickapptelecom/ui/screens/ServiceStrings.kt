/*
 * Bundles, in one immutable value, the plain text a set of service screens shows, covering loading
 * and empty states, details and confirmation, quantity and bill amount entry, and search.
 */
package com.melnono.quickapptelecom.ui.screens

/**
 * As a data class, equality and copy() cover all 26 text properties, and each must be supplied
 * because none has a default.
 */
internal data class ServiceStrings(
    val loading: String,
    val noServices: String,
    val retry: String,
    val detailsTitle: String,
    val requirementsTitle: String,
    val cancel: String,
    val confirm: String,
    val requestSuccessful: String,
    val requestSuccessMessage: String,
    val date: String,
    val service: String,
    val newBalance: String,
    val gain: String,
    val quantity: String,
    val quantityRange: String,
    val quantityMinOnly: String,
    val quantityMaxOnly: String,
    val quantityInvalid: String,
    val totalAmount: String,
    val billAmount: String,
    val billAmountInvalid: String,
    val done: String,
    val serviceLabel: String,
    val searchPlaceholder: String,
    val searchHint: String,
    val noSearchResults: String,
)
