package com.melnono.quickapptelecom.model

/**
 * Référence à la catégorie d'un service
 */
data class ServiceCategoryRef(
    val _id: String
)
