package com.example.koiflix

// Respuesta de las operaciones que solo confirman o rechazan
data class SimpleResponse(
    val success: Boolean?,
    val error: String?,
    val message: String?
)
