package com.melnono.quickapptelecom.model

/**
 * Réponse de la liste des services, avec les catégories et le pourcentage de gain par service
 */
data class ServicesResponse(
    val success: Boolean,
    val services: List<Service>,
    val categories: List<ServiceCategory>,
    val gains: Map<String, Double>,
    val error: String? = null
)
