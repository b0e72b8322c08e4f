package com.example.koiflix

// Datos de un perfil; saveUserData lo devuelve entero
data class UserDataResponse(
    val myList: List<MyListEntry>?
)
