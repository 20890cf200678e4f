package com.melnono.quickapptelecom.model

/**
 * Demande d'achat d'un service
 */
data class ServiceRequest(
    val serviceId: String,
    val requirements: Map<String, String>?,
    val quantity: Long?,
    val billAmount: Double?
)
