/*
 * Renders the details and purchase form of the selected service inside a confirmation panel: a
 * header with an optional gain button and a close icon, an image, the name, category and price, a
 * quantity picker, a description, a bill-amount and requirements form, any purchase error, and
 * cancel and confirm buttons. All state is held by the caller and passed in as MutableState
 * values, which the composable reads and writes directly. Requirement edits go back through
 * handleRequirementChange. The confirm button calls onCreateServiceRequest only after every input
 * passes validation. Every part dereferences selectedService with !!, so the caller must set it
 * before this content is shown.
 */
package com.melnono.quickapptelecom.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.melnono.quickapptelecom.model.Service
import com.melnono.quickapptelecom.model.ServiceCategory

import java.util.Locale

import kotlinx.coroutines.Job

/**
 * Closing the panel means writing false to showConfirmDialog. Both close paths ignore taps while
 * isPurchaseLoading is true, so an in-flight purchase cannot be dismissed from here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ServicesScreenDetails(
    strings: ServiceStrings,
    getGainPercentage: (String) -> Double?,
    showGainDetailsDialog: MutableState<Boolean>,
    isPurchaseLoading: MutableState<Boolean>,
    showConfirmDialog: MutableState<Boolean>,
    selectedService: MutableState<Service?>,
    categoryColor: Color,
    category: ServiceCategory?,
    quantityInput: MutableState<String>,
    billAmountInput: MutableState<String>,
    handleRequirementChange: (String, String) -> Unit,
    serviceRequirements: MutableState<Map<String, String>>,
    purchaseError: MutableState<String?>,
    onCreateServiceRequest: () -> Job,
) {
    Column(Modifier
        .fillMaxWidth()
        .padding(12.dp)
        .verticalScroll(rememberScrollState())) {

        // Header: title and close button
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(strings.detailsTitle, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null percentage hides the gain button entirely. A non-null one, even 0.0,
                // shows it.
                val gainPct = getGainPercentage(selectedService.value!!.id)
                if (gainPct != null) {
                    // The button only sets showGainDetailsDialog. Showing the dialog itself is
                    // left to the caller. The button is disabled while a purchase is loading.
                    OutlinedButton(
                        onClick = { showGainDetailsDialog.value = true },
                        enabled = !isPurchaseLoading.value,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                        modifier = Modifier.heightIn(min = 36.dp),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
                    ) {
                        Text("gain", color = MaterialTheme.colorScheme.primary)
                    }
                }
                // This tap is ignored while loading, matching the Cancel button below.
                IconButton(
                    onClick = {
                        if (!isPurchaseLoading.value) {
                            showConfirmDialog.value = false
                        }
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Service image
        Column(
            Modifier.fillMaxWidth()
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(categoryColor),
                contentAlignment = Alignment.Center
            ) {
                // Falls back to the category image when the service has none
                val imageUrl = remember(selectedService.value, category) {
                    // The block is remembered with the service and category as keys, so the lookup
                    // and its log line run again only when either of them changes. A null from the
                    // service image triggers the category fallback.
                    var url = getImageUrl(selectedService.value?.image)
                    if (url != null) {
                        Log.d("ServicesScreen", "Using service's own image in dialog")
                    } else {
                        Log.d("ServicesScreen", "Service has no image, using category image in dialog")
                        url = getImageUrl(category?.image)
                    }
                    url
                }
                if (imageUrl != null) {
                    // The trailing content is the same Build icon as the else branch. The box
                    // therefore shows one placeholder style whether there is no URL or the image
                    // content falls back.
                    Base64OrRemoteImage(
                        imageUrl,
                        Modifier.size(80.dp),
                        ContentScale.Fit
                    ) {
                        Icon(
                            imageVector = Icons.Default.Build,
                            contentDescription = null,
                            modifier = Modifier.size(60.dp),
                            tint = Color.White
                        )
                    }
                } else {
                    Icon(
                        imageVector = Icons.Default.Build,
                        contentDescription = null,
                        modifier = Modifier.size(60.dp),
                        tint = Color.White
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Service information
        Text(selectedService.value!!.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // When category is null, the literal "Service" is shown in its place.
        Text(category?.name ?: "Service", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

        // Bill (isFacture) services have no fixed price. Their total comes from the entered bill
        // amount plus factureMargin further down.
        if (!selectedService.value!!.isFacture) {
            Text("${selectedService.value!!.price} DA", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }

        // useQuantity is compared with == true, so a null value is treated as false and no
        // quantity input appears.
        if (!selectedService.value!!.isFacture && selectedService.value!!.useQuantity == true) {
            // A missing minimum defaults to 1. A missing maximum means there is no upper bound.
            val minQ = selectedService.value!!.minQuantity ?: 1L
            val maxQ = selectedService.value!!.maxQuantity
            // Predefined quantities keep only positive values, deduplicated and sorted. For
            // example, [5, 0, 2, 5] becomes [2, 5].
            val predefined = selectedService.value!!.quantityValues?.filter { it > 0 }?.distinct()?.sorted() ?: emptyList()
            val qtyVal = quantityInput.value.toLongOrNull()
            // With a predefined list, only membership counts and min/max are ignored. Otherwise
            // the value must lie in [minQ, maxQ]. With min 1 and max 10, "12" fails, and "abc"
            // fails because it parses to null.
            val isValidQty = if (predefined.isNotEmpty()) qtyVal != null && predefined.contains(qtyVal) else (qtyVal != null && qtyVal >= minQ && (maxQ == null || qtyVal <= maxQ))
            val showDropdownQty = predefined.isNotEmpty()
            // The total is unit price times quantity. For example, price 150 with quantity 3 gives
            // 450.0. It stays null while the quantity is invalid, which hides the total line.
            val computedTotalQty: Double? = if (isValidQty && qtyVal != null) selectedService.value!!.price * qtyVal else null

            Spacer(Modifier.height(6.dp))
            if (showDropdownQty) {
                // The expanded flag is local UI state, remembered only while the dropdown branch
                // is composed.
                var qtyExpanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(expanded = qtyExpanded, onExpandedChange = { qtyExpanded = it }) {
                    // The field is read-only with a no-op onValueChange, so quantityInput changes
                    // only through the menu items below.
                    TextField(
                        value = quantityInput.value,
                        onValueChange = { /* readOnly */ },
                        readOnly = true,
                        label = { Text(strings.quantity) },
                        leadingIcon = { Icon(Icons.Default.AddShoppingCart, contentDescription = null) },
                        trailingIcon = {
                            Icon(
                                imageVector = if (qtyExpanded) Icons.Default.ArrowDropUp else Icons.Default.ArrowDropDown,
                                contentDescription = null
                            )
                        },
                        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth()
                    )
                    // Selecting an option stores its string form and closes the menu.
                    ExposedDropdownMenu(expanded = qtyExpanded, onDismissRequest = { qtyExpanded = false }) {
                        predefined.forEach { opt ->
                            DropdownMenuItem(
                                text = { Text(opt.toString()) },
                                onClick = {
                                    quantityInput.value = opt.toString()
                                    qtyExpanded = false
                                }
                            )
                        }
                    }
                }
            } else {
                // Free text is stored as typed, including non-digits. Validity is judged
                // separately by isValidQty.
                OutlinedTextField(
                    value = quantityInput.value,
                    onValueChange = { quantityInput.value = it },
                    label = { Text(strings.quantity) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // The hint is built from the bounds in both input modes. The format strings receive
            // minQ as a Long, and maxQ already converted to a String.
            val qtyHint = if (maxQ != null) String.format(strings.quantityRange, minQ, maxQ.toString()) else String.format(strings.quantityMinOnly, minQ)
            Text(qtyHint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Blank input is invalid but not flagged, so the error appears only after the user
            // types something.
            if (!isValidQty && quantityInput.value.isNotBlank()) {
                Text(strings.quantityInvalid, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            if (computedTotalQty != null) {
                Spacer(Modifier.height(6.dp))
                // String.format uses the default locale, so the decimal separator can be a comma.
                Text("${strings.totalAmount} ${"%.2f".format(computedTotalQty)} DA", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            }
        }

        // Description
        selectedService.value!!.description?.takeIf { it.isNotEmpty() }?.let {
            // The description is shown only when it is non-null and non-empty.
            Spacer(Modifier.height(6.dp))
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(12.dp))

        // Requirements form
        if (selectedService.value!!.isFacture || (selectedService.value!!.hasRequirements && selectedService.value!!.requirements != null)) {
            Text(strings.requirementsTitle, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(6.dp))
            if (selectedService.value!!.isFacture) {
                // A comma is converted to a dot so "12,5" parses as 12.5. Other text gives null.
                val amountNum = billAmountInput.value.replace(',', '.').toDoubleOrNull()
                val isValidAmount = amountNum != null && amountNum.isFinite() && amountNum > 0.0
                // As with quantity, an empty field is invalid but shows no error.
                val showError = billAmountInput.value.isNotBlank() && !isValidAmount
                OutlinedTextField(
                    value = billAmountInput.value,
                    onValueChange = { billAmountInput.value = it },
                    label = { Text(strings.billAmount) },
                    supportingText = if (showError) {
                        { Text(strings.billAmountInvalid, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    } else null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    isError = showError,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                )
                // Show total when amount input is valid (applying factureMargin)
                amountNum?.let { base ->
                    if (isValidAmount) {
                        val marginPct = selectedService.value!!.factureMargin
                        // The margin is a percentage added on top. For example, 1000 with a
                        // factureMargin of 5 gives 1000 × 1.05 = 1050.00.
                        val totalDynamic = base * (1.0 + marginPct / 100.0)
                        Text("${strings.totalAmount} ${"%.2f".format(totalDynamic)} DA", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    }
                }
            }
            if (selectedService.value!!.hasRequirements && selectedService.value!!.requirements != null) {
                Column(Modifier.fillMaxWidth()) {
                    // Each field shows the value stored under requirement.name in
                    // serviceRequirements, or an empty string. Edits go through
                    // handleRequirementChange, so the field shows only what that callback writes
                    // back into the map.
                    selectedService.value!!.requirements!!.forEach { requirement ->
                        val value = serviceRequirements.value[requirement.name] ?: ""
                        OutlinedTextField(
                            value = value,
                            onValueChange = { handleRequirementChange(requirement.name, it) },
                            label = { 
                                Text(
                                    (if (Locale.getDefault().language == "ar") requirement.labelAr else requirement.labelFr) + " *",
                                    color = MaterialTheme.colorScheme.error
                                ) 
                            },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                        )
                    }
                }
            }
        }

        // Purchase error
        purchaseError.value?.let {
            // The error text comes from the caller and is shown until the caller clears
            // purchaseError.
            Spacer(Modifier.height(6.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(12.dp))

        // Form actions
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = {
                    if (!isPurchaseLoading.value) {
                        // This behaves the same as the header close icon.
                        showConfirmDialog.value = false
                    }
                },
                modifier = Modifier.weight(1f)
            ) {
                Text(strings.cancel)
            }

            // The result is false if any requirement has no entry or only whitespace. Services
            // without requirements always pass.
            val hasRequiredFields = !(selectedService.value!!.hasRequirements && selectedService.value!!.requirements != null &&
                selectedService.value!!.requirements!!.any { serviceRequirements.value[it.name].isNullOrBlank() })
            // The bill amount is parsed again with the same rules as the form field, so the button
            // state does not depend on that block having rendered.
            val isBillInputValid = if (selectedService.value!!.isFacture) {
                val amountNum = billAmountInput.value.replace(',', '.').toDoubleOrNull()
                amountNum != null && amountNum.isFinite() && amountNum > 0.0
            } else {
                true
            }

            // Quantity must be valid when the service is sold by quantity
            val isQtyInputValid = if (!selectedService.value!!.isFacture && selectedService.value!!.useQuantity == true) {
                // This repeats the quantity rule used for isValidQty above. Both copies must
                // change together, or the hint and the button will disagree.
                val minQ = selectedService.value!!.minQuantity ?: 1L
                val maxQ = selectedService.value!!.maxQuantity
                val predefined = selectedService.value!!.quantityValues?.filter { it > 0 }?.distinct()?.sorted() ?: emptyList()
                val qtyVal = quantityInput.value.toLongOrNull()
                if (predefined.isNotEmpty()) qtyVal != null && predefined.contains(qtyVal) else (qtyVal != null && qtyVal >= minQ && (maxQ == null || qtyVal <= maxQ))
            } else true

            // Requiring that no purchase is loading keeps the button from submitting a second
            // request while one is running.
            val canPurchase = hasRequiredFields && isBillInputValid && isQtyInputValid && !isPurchaseLoading.value

            // The returned Job is not used here. The loading and error display rely on
            // isPurchaseLoading and purchaseError.
            Button(
                onClick = { onCreateServiceRequest() },
                modifier = Modifier.weight(1f),
                enabled = canPurchase
            ) {
                // While loading, a small spinner replaces the confirm label.
                if (isPurchaseLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text(strings.confirm)
                }
            }
        }
    }
}
