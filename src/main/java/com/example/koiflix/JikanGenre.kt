/*
 * Describes a genre; Gson reads its id from the JSON key mal_id.
 */
package com.example.koiflix

import com.google.gson.annotations.SerializedName

data class JikanGenre(
    @SerializedName("mal_id") val malId: Int,
    val name: String
)
