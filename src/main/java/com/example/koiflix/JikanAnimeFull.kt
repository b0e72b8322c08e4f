package com.example.koiflix

import com.google.gson.annotations.SerializedName

// Represents a full anime detail object
data class JikanAnimeFull(
    @SerializedName("mal_id") val malId: Int,
    val title: String,
    val images: JikanImages,
    val synopsis: String?,
    val score: Double?,
    val type: String?,
    val status: String?,
    val episodes: Int?,
    val genres: List<JikanGenre>?
)
