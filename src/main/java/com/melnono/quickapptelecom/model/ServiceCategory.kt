package com.melnono.quickapptelecom.model

/**
 * Modèle de données pour une catégorie de services
 */
data class ServiceCategory(
    val _id: String,
    val name: String,
    val image: String? = null
)
