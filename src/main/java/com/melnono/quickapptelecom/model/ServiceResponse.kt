package com.melnono.quickapptelecom.model

/**
 * Réponse à une demande d'achat
 */
data class ServiceResponse(
    val success: Boolean,
    val error: String? = null,
    val newBalance: Double? = null,
    val gain: Double? = null,
    val date: String? = null
)
