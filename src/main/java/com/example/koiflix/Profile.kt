package com.example.koiflix

import com.google.gson.annotations.SerializedName

// Modelo de perfil individual
data class Profile(
    val id: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("profile_name") val profileName: String,
    @SerializedName("avatar_url") val avatarUrl: String?
)
