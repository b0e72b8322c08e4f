/*
 * Shows one title's detail page. A keyed effect loads the full record, replaces its synopsis with
 * a Spanish translation when that call works, and then loads recommendations. A second effect
 * loads the profile's saved list so the add/remove button knows its state. State keyed by animeId
 * resets whenever another title is opened, so data from the previous title never lingers.
 * toggleMyList reads the list afresh from the server, adds or removes the title, saves the whole
 * list and updates the local copy only on success, while episode rows and the back arrow hand
 * control to the caller's callbacks.
 */
package com.example.koiflix

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import java.net.URLEncoder

/**
 * A title's data from Jikan, its synopsis in Spanish, its recommendations and episodes, and the
 * button that puts it in or out of the profile's list.
 */
@Composable
fun AnimeDetailsScreen(
    animeId: Int,
    userId: Int,
    profileId: Int,
    onBack: () -> Unit,
    onSelectAnime: (Int) -> Unit,
    onPlayEpisode: (animeId: Int, episode: Int) -> Unit
) {
    val primary = Color(0xFFFF4D4D)
    val scope = rememberCoroutineScope()

    // Keyed by animeId, so opening a recommendation resets the page to its empty state before the
    // effect below reloads it.
    var anime by remember(animeId) { mutableStateOf<JikanAnimeFull?>(null) }
    var synopsis by remember(animeId) { mutableStateOf<String?>(null) }
    var recommendations by remember(animeId) { mutableStateOf(listOf<JikanRecommendation>()) }
    // null means not loaded yet and keeps the add button disabled; not keyed by animeId, because
    // the list belongs to the profile rather than the title.
    var myList by remember { mutableStateOf<List<MyListEntry>?>(null) }
    var error by remember(animeId) { mutableStateOf<String?>(null) }

    BackHandler(onBack = onBack)

    LaunchedEffect(animeId) {
        try {
            val full = RetrofitClient.api.getJikanAnimeDetail("${RetrofitClient.JIKAN_URL}/anime/$animeId/full").data
            anime = full
            // The untranslated text is set first, so a failed translation still leaves a synopsis
            // on screen.
            synopsis = full?.synopsis
            // The original synopsis stays where the translation fails.
            full?.synopsis?.let { text ->
                try {
                    // The synopsis is URL-encoded into the query, with an English-to-Spanish
                    // language pair.
                    val url = "${RetrofitClient.TRANSLATE_URL}/get?q=${URLEncoder.encode(text, "UTF-8")}&langpair=en%7Ces"
                    RetrofitClient.api.translateText(url).responseData?.translatedText?.let { synopsis = it }
                } catch (e: Exception) {
                }
            }
            // Runs only after the translation attempt; if just this call fails, the outer catch
            // leaves error null because anime is already set, and the list stays empty.
            recommendations = RetrofitClient.api
                .getJikanRecommendations("${RetrofitClient.JIKAN_URL}/anime/$animeId/recommendations").data ?: emptyList()
        } catch (e: Exception) {
            // Only a failed detail load is reported to the user.
            if (anime == null) error = "No se pudo cargar el anime"
        }
    }

    LaunchedEffect(profileId) {
        try {
            // A failure leaves myList null, so the button stays disabled instead of showing a
            // guessed state.
            myList = RetrofitClient.api.getUserData(userId, profileId).myList ?: emptyList()
        } catch (e: Exception) {
        }
    }

    // Reads the list again before changing it, and sends it back whole.
    fun toggleMyList(a: JikanAnimeFull) {
        scope.launch {
            try {
                // Fetching afresh instead of using myList keeps changes made elsewhere for this
                // profile from being overwritten by a stale copy.
                val current = RetrofitClient.api.getUserData(userId, profileId).myList ?: emptyList()
                // Example: saved ids [5, 20] and malId 20 give [5]; malId 7 gives [5, 20, 7], the
                // new entry last with a subtitle like "TV · 26 episodios", or "Anime · ?
                // episodios" when type and episodes are null.
                val updated = if (current.any { it.id == a.malId }) {
                    current.filter { it.id != a.malId }
                } else {
                    current + MyListEntry(a.malId, a.title, a.images.jpg.largeImageUrl, "${a.type ?: "Anime"} · ${a.episodes ?: "?"} episodios")
                }
                val res = RetrofitClient.api.saveUserData(userId, profileId, UserDataResponse(updated))
                // The local list changes only after the server accepts, so the button label
                // follows the saved state; on refusal the server's error, then its message, is
                // shown.
                if (res.success == true) myList = updated else error = res.error ?: res.message
            } catch (e: Exception) {
                error = "Error de conexión"
            }
        }
    }

    // Copied to a local val so the null check below smart-casts.
    val a = anime
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0F0F0F)),
        contentPadding = PaddingValues(bottom = 20.dp)
    ) {
        item {
            Box {
                AsyncImage(
                    model = a?.images?.jpg?.largeImageUrl,
                    contentDescription = a?.title,
                    modifier = Modifier.fillMaxWidth().height(280.dp),
                    contentScale = ContentScale.Crop
                )
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
                }
            }
        }
        // Placed above the details, so a failed toggle's message also appears after the title has
        // loaded.
        error?.let { item { Text(it, color = primary, modifier = Modifier.padding(15.dp)) } }
        if (a != null) {
            item {
                Column(modifier = Modifier.padding(15.dp)) {
                    Text(a.title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "★ ${a.score ?: "-"} · ${a.type ?: "-"} · ${a.status ?: "-"} · ${a.episodes ?: "?"} episodios",
                        color = Color.Gray
                    )
                    a.genres?.takeIf { it.isNotEmpty() }?.let { genres ->
                        Text(genres.joinToString(", ") { it.name }, color = Color.Gray, fontSize = 13.sp)
                    }
                    // False while myList is still null.
                    val inList = myList?.any { it.id == a.malId } == true
                    Button(
                        onClick = { toggleMyList(a) },
                        enabled = myList != null,
                        modifier = Modifier.padding(vertical = 10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = Color.White)
                    ) { Text(if (inList) "Quitar de Mi lista" else "Añadir a Mi lista") }
                    Text("Sinopsis", color = Color.White, fontWeight = FontWeight.Bold)
                    Text(synopsis ?: "Sin sinopsis", color = Color.LightGray)
                }
            }
            if (recommendations.isNotEmpty()) item { SectionTitle("Recomendaciones") }
            // Each recommendation is wrapped in a JikanAnime with its id, title and images and the
            // last three fields null, so the search row can be reused.
            items(recommendations) { rec ->
                SearchResultItem(JikanAnime(rec.entry.malId, rec.entry.title, rec.entry.images, null, null, null), onSelectAnime)
            }
            item { SectionTitle("Episodios") }
            // Always at least one row: null or 0 episodes give just Episodio 1, while 26 give rows
            // 1 to 26.
            items((1..maxOf(a.episodes ?: 1, 1)).toList()) { episode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPlayEpisode(animeId, episode) }
                        .padding(horizontal = 15.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = primary)
                    Spacer(modifier = Modifier.width(10.dp))
                    Text("Episodio $episode", color = Color.White)
                }
            }
        }
    }
}
