/*
 * Carries email and password for authentication; username is optional and defaults to null.
 */
package com.example.koiflix

data class AuthRequest(
    val email: String,
    val password: String,
    val username: String? = null
)
