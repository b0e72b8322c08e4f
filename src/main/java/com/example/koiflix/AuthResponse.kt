/*
 * Holds an authentication result; every field is nullable, so callers must null-check each one.
 */
package com.example.koiflix

data class AuthResponse(
    val success: Boolean?,
    val error: String?,
    val message: String?,
    val userId: Int?,
    val username: String?,
    val isAdmin: Boolean?
)
