package com.example.koiflix

// Texto ya traducido
data class TranslationData(
    val translatedText: String?
)
