/*
 * Groups an anime's images, holding only a non-null jpg field.
 */
package com.example.koiflix

data class JikanImages(val jpg: JikanJpg)
