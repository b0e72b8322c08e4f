/*
 * Wraps a nullable anime list, so absent JSON data yields null.
 */
package com.example.koiflix

data class JikanResponse(
    val data: List<JikanAnime>?
)
