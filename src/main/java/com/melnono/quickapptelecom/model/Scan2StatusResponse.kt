package com.melnono.quickapptelecom.model

/**
 * Réponse pour le statut d'un batch scan2.
 */
data class Scan2StatusResponse(
    val success: Boolean,
    val batch: Scan2Batch? = null,
    val error: String? = null
)
