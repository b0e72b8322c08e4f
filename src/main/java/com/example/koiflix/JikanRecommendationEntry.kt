package com.example.koiflix

import com.google.gson.annotations.SerializedName

// Datos resumidos del anime recomendado
data class JikanRecommendationEntry(
    @SerializedName("mal_id") val malId: Int,
    val title: String,
    val images: JikanImages
)
