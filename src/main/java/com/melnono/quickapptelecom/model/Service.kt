package com.melnono.quickapptelecom.model

/**
 * Modèle de données pour un service
 */
data class Service(
    val _id: String,
    val name: String,
    val price: Double,
    val category: ServiceCategoryRef? = null,
    val status: String? = "active",
    val image: String? = null,
    val position: Int? = 0,
    val description: String? = null,
    val itemType: String? = "service",
    val hasRequirements: Boolean = false,
    val requirements: List<ServiceRequirement>? = null,
    val isFacture: Boolean = false,
    val factureMargin: Double = 0.0,
    val useQuantity: Boolean? = false,
    val minQuantity: Long? = null,
    val maxQuantity: Long? = null,
    val quantityValues: List<Long>? = null
) {
    // Alias de _id
    val id: String get() = _id
}
