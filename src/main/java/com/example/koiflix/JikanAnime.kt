package com.example.koiflix

import com.google.gson.annotations.SerializedName

// Represents an anime
data class JikanAnime(
    @SerializedName("mal_id") val malId: Int,
    val title: String,
    val images: JikanImages,
    val type: String?,
    val score: Double?,
    val episodes: Int?
)
