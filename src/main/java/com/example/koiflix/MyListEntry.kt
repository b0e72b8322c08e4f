package com.example.koiflix

// Entrada de la lista personalizada
data class MyListEntry(
    val id: Int,
    val title: String,
    val posterUrl: String,
    val subtitle: String
)
