package com.example.koiflix

// Cada entrada de recomendación tiene el anime recomendado
data class JikanRecommendation(
    val entry: JikanRecommendationEntry
)
