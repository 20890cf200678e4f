package com.melnono.quickapptelecom.model

/**
 * Batch scan2
 */
data class Scan2Batch(
    val _id: String,
    val status: String
)
