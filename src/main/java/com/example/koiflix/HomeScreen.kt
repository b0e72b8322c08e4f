/*
 * Builds the signed-in home: a Scaffold whose bottom bar sets a tab index, and a when that swaps
 * in one content composable per tab. Two tabs share AnimeListContent with different list paths,
 * one shows the profile's saved list and the last shows the profile page with switching,
 * notifications and logout. Each content loads its own data in a LaunchedEffect when it enters
 * composition, and shows a spinner or nothing while its state is null. On failure it falls back to
 * an empty list. SectionTitle gives these views, and other screens, one header style.
 */
package com.example.koiflix

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import coil.compose.AsyncImage

/**
 * The five tabs of KoiflixBottomBar, by their index there.
 */
@Composable
fun HomeScreen(
    userId: Int,
    profileId: Int,
    activeProfileName: String,
    selectedAvatarUrl: String,
    onSelectProfile: (profileId: Int, name: String, avatarUrl: String) -> Unit,
    onSwitchProfile: () -> Unit,
    onLogout: () -> Unit,
    onSelectAnime: (Int) -> Unit
) {
    // Plain remember, so the tab goes back to 0 if HomeScreen leaves composition; tab contents are
    // not kept, so a tab's data is fetched again each time it is selected.
    var selectedTab by remember { mutableIntStateOf(0) }

    Scaffold(
        containerColor = Color(0xFF0F0F0F),
        bottomBar = { KoiflixBottomBar(selectedIndex = selectedTab, onItemSelected = { selectedTab = it }) }
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // Any index outside 0 to 3 lands on the profile page.
            when (selectedTab) {
                // These paths are relative to JIKAN_URL and carry their own query strings.
                0 -> AnimeListContent("Top 10", "top/anime?limit=10", onSelectAnime)
                1 -> AnimeListContent("En emisión", "top/anime?filter=airing&limit=20", onSelectAnime)
                2 -> BuscadorContent(onAnimeClick = onSelectAnime)
                3 -> MyListContent(userId, profileId, onSelectAnime)
                else -> ProfileContent(
                    userId, profileId, activeProfileName, selectedAvatarUrl,
                    onSelectProfile, onSwitchProfile, onLogout
                )
            }
        }
    }
}

/**
 * A Jikan list under a title, in the search screen's rows.
 */
@Composable
fun AnimeListContent(title: String, path: String, onAnimeClick: (Int) -> Unit) {
    // null means still loading; keyed by path so switching between the two list tabs starts from
    // the spinner again.
    var animes by remember(path) { mutableStateOf<List<JikanAnime>?>(null) }

    LaunchedEffect(path) {
        // A failed request gives an empty list, which hides the spinner and leaves only the title,
        // with no error shown.
        animes = try {
            RetrofitClient.api.getJikanAnimes("${RetrofitClient.JIKAN_URL}/$path").data ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F0F0F))) {
        SectionTitle(title)
        val list = animes
        when {
            // Only loading is told apart; an empty list renders an empty LazyColumn.
            list == null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFFFF4D4D))
            }
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 20.dp)) {
                items(list) { anime -> SearchResultItem(anime = anime, onAnimeClick = onAnimeClick) }
            }
        }
    }
}

/**
 * The active profile's "Mi lista".
 */
@Composable
fun MyListContent(userId: Int, profileId: Int, onAnimeClick: (Int) -> Unit) {
    // Keyed by profileId, so a profile change drops the old list before the effect fetches the new
    // one.
    var entries by remember(profileId) { mutableStateOf<List<MyListEntry>?>(null) }

    LaunchedEffect(profileId) {
        // A failure also yields an empty list, so it reads as an empty Mi lista.
        entries = try {
            RetrofitClient.api.getUserData(userId, profileId).myList ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F0F0F))) {
        SectionTitle("Mi lista")
        val list = entries
        when {
            // Only the title shows while loading.
            list == null -> {}
            list.isEmpty() -> Text("Tu lista está vacía", modifier = Modifier.padding(15.dp), color = Color.Gray)
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 20.dp)) {
                // Rows use the poster, title and subtitle stored when the entry was added, with no
                // further request; a tap opens the details by the entry's id.
                items(list) { entry ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onAnimeClick(entry.id) }
                            .padding(horizontal = 15.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AsyncImage(
                            model = entry.posterUrl,
                            contentDescription = entry.title,
                            modifier = Modifier.width(60.dp).height(85.dp).clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(modifier = Modifier.width(15.dp))
                        Column {
                            Text(entry.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text(entry.subtitle, color = Color.Gray, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * "Yo": the active profile, the user's other profiles, notifications and log out.
 */
@Composable
fun ProfileContent(
    userId: Int,
    profileId: Int,
    activeProfileName: String,
    selectedAvatarUrl: String,
    onSelectProfile: (profileId: Int, name: String, avatarUrl: String) -> Unit,
    onSwitchProfile: () -> Unit,
    onLogout: () -> Unit
) {
    val primary = Color(0xFFFF4D4D)
    val context = LocalContext.current
    // The worker reads push_notifs from these preferences.
    val settings = remember { context.getSharedPreferences("koiflix_settings", Context.MODE_PRIVATE) }
    // Read once at first composition; the switch writes every change back, so the value persists
    // across restarts.
    var notifications by remember { mutableStateOf(settings.getBoolean("push_notifs", false)) }
    // The user's other profiles; a failed load leaves it empty, which hides the Cambiar a section.
    var others by remember { mutableStateOf(listOf<Profile>()) }
    // The permission result is ignored: the switch stays on and the worker starts either way.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    LaunchedEffect(profileId) {
        try {
            // Drops the active profile by id; orEmpty covers a missing profiles field.
            others = RetrofitClient.api.getProfiles(userId).profiles.orEmpty().filter { it.id != profileId }
        } catch (e: Exception) {
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0F0F0F)).verticalScroll(rememberScrollState()).padding(15.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ProfileAvatar(selectedAvatarUrl, 90.dp)
        Text(activeProfileName, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        if (others.isNotEmpty()) {
            SectionTitle("Cambiar a")
            // A null avatar is passed on as an empty string, matching the callback's non-null
            // parameter.
            others.forEach { profile ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelectProfile(profile.id, profile.profileName, profile.avatarUrl ?: "") }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ProfileAvatar(profile.avatarUrl, 40.dp)
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(profile.profileName, color = Color.White)
                }
            }
        }
        // Leaves switching to the caller, unlike the rows above, which pick a specific profile
        // directly.
        Button(
            onClick = onSwitchProfile,
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF252525), contentColor = Color.White)
        ) { Text("Cambiar de perfil") }

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Notificaciones de nuevos episodios", color = Color.White, modifier = Modifier.weight(1f))
            // The preference is written before the worker is started or stopped, so the stored
            // flag and the scheduled work change together.
            Switch(
                checked = notifications,
                onCheckedChange = { on ->
                    notifications = on
                    settings.edit { putBoolean("push_notifs", on) }
                    if (on) {
                        // Android 13 asks once; an answer already given returns at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        KoiflixWorker.startPeriodicWork(context)
                    } else {
                        KoiflixWorker.stopPeriodicWork(context)
                    }
                },
                colors = SwitchDefaults.colors(checkedTrackColor = primary)
            )
        }

        // Logout is left to the caller; nothing here touches the settings preferences.
        Button(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = Color.White)
        ) { Text("Cerrar sesión") }
    }
}

/**
 * Shared section header: white, 18 sp, bold, padded 15 dp at the sides and 10 dp above and below.
 */
@Composable
fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}
