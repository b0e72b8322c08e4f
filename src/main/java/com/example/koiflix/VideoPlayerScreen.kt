/*
 * Shows one episode. An effect fetches the whole video table and picks the link by anime id and
 * then episode number, both as strings. The box below then shows a spinner, a not-available
 * message or a VideoView playing that link. Back, by the arrow or the system button, goes to the
 * caller.
 */
package com.example.koiflix

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Plays the link that /api/videos holds for this anime and episode.
 */
@Composable
fun VideoPlayerScreen(animeId: Int, episode: Int, onBack: () -> Unit) {
    var videoUrl by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    BackHandler(onBack = onBack)

    LaunchedEffect(animeId, episode) {
        try {
            // Example: anime 1, episode 2 looks up key "1", then "2"; a missing key, a blank link
            // or a failed call all leave videoUrl null.
            videoUrl = RetrofitClient.api.getVideos()[animeId.toString()]?.get(episode.toString())?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
        } finally {
            // Ends loading in every case, so the screen never stays on the spinner.
            isLoading = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
            }
            Text("Episodio $episode", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val url = videoUrl
            when {
                isLoading -> CircularProgressIndicator(color = Color(0xFFFF4D4D))
                url == null -> Text("Este episodio no está disponible", color = Color.White, modifier = Modifier.padding(15.dp))
                else -> AndroidView(
                    factory = { context ->
                        VideoView(context).apply {
                            // The controller is anchored to the video view itself; the URI is set
                            // and playback starts when the view is built, since the factory runs
                            // once.
                            setMediaController(MediaController(context).also { it.setAnchorView(this) })
                            setVideoURI(Uri.parse(url))
                            start()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                )
            }
        }
    }
}
