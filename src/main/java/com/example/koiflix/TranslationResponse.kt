package com.example.koiflix

// Respuesta del servicio de traducción: {"responseData":{"translatedText":"..."}}
data class TranslationResponse(
    val responseData: TranslationData?
)

// Texto ya traducido
data class TranslationData(
    val translatedText: String?
)
