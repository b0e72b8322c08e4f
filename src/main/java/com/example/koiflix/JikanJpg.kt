/*
 * Gson fills both URL strings from the image_url and large_image_url keys.
 */
package com.example.koiflix

import com.google.gson.annotations.SerializedName

data class JikanJpg(
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("large_image_url") val largeImageUrl: String
)
