package com.example.koiflix

// Respuesta con la lista de recomendaciones
data class JikanRecommendationsResponse(
    val data: List<JikanRecommendation>?
)
