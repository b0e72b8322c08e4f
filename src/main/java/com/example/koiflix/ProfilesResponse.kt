package com.example.koiflix

// Respuesta al listar perfiles
data class ProfilesResponse(
    val success: Boolean?,
    val profiles: List<Profile>?,
    val error: String?
)
