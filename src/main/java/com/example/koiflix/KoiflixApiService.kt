/*
 * Declares Retrofit suspend endpoints, so each call needs a coroutine. Slash-prefixed paths
 * resolve from the base URL's host root, and @Url methods take a caller-built address.
 */
package com.example.koiflix

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

interface KoiflixApiService {

    @POST("/api/register")
    suspend fun register(@Body request: AuthRequest): AuthResponse

    @POST("/api/login")
    suspend fun login(@Body request: AuthRequest): AuthResponse

    @GET("/api/profiles")
    suspend fun getProfiles(@Query("userId") userId: Int): ProfilesResponse

    @PUT("/api/profiles")
    suspend fun editProfile(
        @Body request: EditProfileRequest
    ): SimpleResponse

    @HTTP(method = "DELETE", path = "/api/profiles", hasBody = true)
    suspend fun deleteProfile(
        @Body request: DeleteProfileRequest
    ): SimpleResponse

    @GET
    suspend fun getJikanAnimes(@Url url: String): JikanResponse

    @GET
    suspend fun getJikanAnimeDetail(@Url url: String): JikanDetailResponse

    @GET
    suspend fun getJikanRecommendations(@Url url: String): JikanRecommendationsResponse

    @GET
    suspend fun translateText(@Url url: String): TranslationResponse

    @GET("/api/userdata")
    suspend fun getUserData(
        @Query("userId") userId: Int,
        @Query("profileId") profileId: Int
    ): UserDataResponse


    /**
     * Posts back the same shape getUserData returns, keyed by the user and profile ids.
     */
    @POST("/api/userdata")
    suspend fun saveUserData(
        @Query("userId") userId: Int,
        @Query("profileId") profileId: Int,
        @Body request: UserDataResponse
    ): SimpleResponse

    // anime id -> episode number -> video link
    @GET("/api/videos")
    suspend fun getVideos(): Map<String, Map<String, String>>


}
