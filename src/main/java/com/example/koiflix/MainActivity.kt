/*
 * Keeps the signed-in user and active profile in private SharedPreferences and handles all
 * navigation through Compose state instead of a back stack. When the activity is created, it reads
 * the saved user id, profile id, name and avatar into remembered state. A when-chain then shows
 * exactly one screen, checked in this order: login, profile selection, video player, anime
 * details, home. Screen callbacks write preferences and then change state, and that recomposition
 * moves the app to the next screen. The value -1 means no user, no profile or no selection.
 */
package com.example.koiflix

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.edit
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate before setContent runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, because the splash screen library requires that order.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        
        sharedPreferences = getSharedPreferences("koiflix_prefs", Context.MODE_PRIVATE)

        setContent {
            // Copies the default color scheme and changes only the background to near-black. The
            // Surface below reads that background.
            MaterialTheme(
                colorScheme = MaterialTheme.colorScheme.copy(
                    background = Color(0xFF0F0F0F)
                )
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // remember keeps these values across recompositions but not when the activity
                    // is recreated. After a rotation, the user and profile are read again from
                    // preferences.
                    var currentUserId by remember { mutableIntStateOf(sharedPreferences.getInt("koi_userId", -1)) }
                    var currentProfileId by remember { mutableIntStateOf(sharedPreferences.getInt("koi_profile_id", -1)) }
                    var currentProfileName by remember { mutableStateOf(sharedPreferences.getString("koi_active_profile", "Usuario") ?: "Usuario") }
                    var currentAvatarUrl by remember { mutableStateOf(sharedPreferences.getString("koi_avatar", "") ?: "") }
                    // The selected anime and player state are never saved, so they reset to -1 and
                    // episode 1 whenever the activity is recreated.
                    var selectedAnimeId by remember { mutableIntStateOf(-1) }
                    var videoPlayerAnimeId by remember { mutableIntStateOf(-1) }
                    var videoPlayerEpisode by remember { mutableIntStateOf(1) }

                    when {
                        // The order of the branches decides what shows. For example, user 7 with
                        // profile -1 sees profile selection even if selectedAnimeId is set.
                        currentUserId == -1 -> {
                            LoginScreen(
                                onLoginSuccess = { userId, username, isAdmin ->
                                    saveUserData(userId, username, isAdmin)
                                    currentUserId = userId
                                }
                            )
                        }
                        currentProfileId == -1 -> {
                            ProfileSelectionScreen(
                                userId = currentUserId,
                                onProfileSelected = { profileId, profileName, avatarUrl ->
                                    sharedPreferences.edit {
                                        putInt("koi_profile_id", profileId)
                                        putString("koi_active_profile", profileName)
                                        putString("koi_avatar", avatarUrl)
                                    }
                                    currentProfileId = profileId
                                    currentProfileName = profileName
                                    currentAvatarUrl = avatarUrl
                                }
                            )
                        }
                        // The player is checked before the details screen so it covers it. Its
                        // onBack clears only videoPlayerAnimeId, so the details screen for
                        // selectedAnimeId shows again.
                        videoPlayerAnimeId != -1 -> {
                            VideoPlayerScreen(
                                animeId = videoPlayerAnimeId,
                                episode = videoPlayerEpisode,
                                onBack = { videoPlayerAnimeId = -1 }
                            )
                        }
                        // onSelectAnime swaps the id in place. With no history kept, going back
                        // from a related anime returns to home, not to the anime viewed before it.
                        selectedAnimeId != -1 -> {
                            AnimeDetailsScreen(
                                animeId = selectedAnimeId,
                                userId = currentUserId,
                                profileId = currentProfileId,
                                onBack = { selectedAnimeId = -1 },
                                onSelectAnime = { id -> selectedAnimeId = id },
                                onPlayEpisode = { id, epNum ->
                                    videoPlayerAnimeId = id
                                    videoPlayerEpisode = epNum
                                }
                            )
                        }
                        else -> {
                            // onSwitchProfile clears only the state, not the stored
                            // koi_profile_id, so a restart brings the earlier profile back.
                            HomeScreen(
                                userId = currentUserId,
                                profileId = currentProfileId,
                                activeProfileName = currentProfileName,
                                selectedAvatarUrl = currentAvatarUrl,
                                onSelectProfile = { profileId, name, avatarUrl ->
                                    sharedPreferences.edit {
                                        // Writes the same three keys as the profile selection
                                        // callback. Keep the two in step, or a restart will
                                        // restore different values.
                                        putInt("koi_profile_id", profileId)
                                        putString("koi_active_profile", name)
                                        putString("koi_avatar", avatarUrl)
                                    }
                                    currentProfileId = profileId
                                    currentProfileName = name
                                    currentAvatarUrl = avatarUrl
                                },
                                onSwitchProfile = {
                                    currentProfileId = -1
                                },
                                onLogout = {
                                    sharedPreferences.edit {
                                        // Clears all seven keys written in this file. Then both
                                        // ids are reset, so the when-chain goes back to login.
                                        remove("koi_userId")
                                        remove("koi_username")
                                        remove("koi_isAdmin")
                                        remove("koi_session")
                                        remove("koi_profile_id")
                                        remove("koi_active_profile")
                                        remove("koi_avatar")
                                    }
                                    currentUserId = -1
                                    currentProfileId = -1
                                },
                                onSelectAnime = { animeId -> selectedAnimeId = animeId }
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs before currentUserId changes, so preferences already hold the id when the screen
     * changes. The edit block from core-ktx applies changes asynchronously by default. Of these
     * keys, only koi_userId is read back in this file.
     */
    private fun saveUserData(userId: Int, username: String, isAdmin: Boolean) {
        sharedPreferences.edit {
            putInt("koi_userId", userId)
            putString("koi_username", username)
            putBoolean("koi_isAdmin", isAdmin)
            putString("koi_session", "logged_in")
        }
    }
}
