package com.melnono.quickapptelecom.model

/**
 * Champ à remplir pour commander un service
 */
data class ServiceRequirement(
    val name: String,
    val label: String,
    val labelAr: String,
    val labelFr: String
)
