/*
 * Shows a searchable anime list whose data comes from the Jikan API through RetrofitClient.
 * BuscadorContent keeps the query, the current results, a loading flag and an error message in
 * remembered state. Each change to the query restarts one effect, which either searches or loads
 * the popularity list and then writes those states. The column then shows a spinner or a lazy list
 * of SearchResultItem rows. Tapping a row passes that anime's malId to the caller's onAnimeClick.
 */
package com.example.koiflix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.net.URLEncoder

/**
 * The query drives the fetch. Too-short queries keep the list; a failed request clears it and
 * shows an error.
 */
@Composable
fun BuscadorContent(onAnimeClick: (Int) -> Unit) {
    val bgColor = Color(0xFF0F0F0F)
    val surfaceColor = Color(0xFF252525)

    // Every keystroke changes this value, and it is the key of the LaunchedEffect below, so each
    // edit cancels the running fetch and starts a new one.
    var query by remember { mutableStateOf("") }
    // Holds the last list that was loaded. Queries that match neither fetch branch leave it
    // unchanged, so the previous results stay on screen.
    var animes by remember { mutableStateOf(listOf<JikanAnime>()) }
    // Starts true so the spinner shows on the first composition, before the first popularity
    // request completes.
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // BÚSQUEDA Y POPULARES DE JIKAN (Con Debounce y Límite de 20)
    LaunchedEffect(query) {
        isLoading = true
        error = null
        try {
            // Length is measured after trimming. "abc" searches and "" loads the top list. " ab "
            // trims to two characters and "   " is non-empty, so both skip both branches and keep
            // the current list.
            if (query.trim().length >= 3) {
                // This is a debounce only because the effect is restarted on each query change. If
                // "naru" is typed quickly, each keystroke cancels the previous delay, so one
                // request goes out 500 ms after the last keystroke. The empty-query branch has no
                // delay.
                kotlinx.coroutines.delay(500) // Espera a que el usuario termine de escribir

                // Pedimos 20 resultados
                val res = RetrofitClient.api.getJikanAnimes("${RetrofitClient.JIKAN_URL}/anime?q=${URLEncoder.encode(query, "UTF-8")}&limit=20")
                // Null data becomes an empty list.
                animes = res.data ?: emptyList()
            } else if (query.isEmpty()) {
                // Cargamos 15 recomendados por defecto
                val res = RetrofitClient.api.getJikanAnimes("${RetrofitClient.JIKAN_URL}/top/anime?filter=bypopularity&limit=15")
                // The popularity branch asks for 15 items, and the search branch asks for 20.
                animes = res.data ?: emptyList()
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so a run cancelled by a newer query is not caught by the Exception handler.
            // Otherwise every superseded keystroke would clear the list and show the connection
            // error.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a network or parsing error, empties the results, so the
            // list shows nothing under the error text.
            animes = emptyList()
            error = "Error de conexión"
        } finally {
            // Also runs when the coroutine is cancelled, so the flag is lowered on every exit
            // path. A newer run raises it again when it starts.
            isLoading = false
        }
    }

    // From top to bottom: search field, section title, an optional error line, and then either the
    // spinner or the list filling the remaining height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // =========================================================
        // 1. BUSCADOR (Caja superior)
        // =========================================================
        TextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            placeholder = { Text("Buscar...") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = { Icon(Icons.Filled.Menu, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(8.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = surfaceColor,
                unfocusedContainerColor = surfaceColor,
                cursorColor = Color(0xFFFF4D4D),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )

        // =========================================================
        // 2. TÍTULO DE LA LISTA
        // =========================================================
        Text(
            text = if (query.isEmpty()) "Series y películas recomendadas" else "Resultados de búsqueda",
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        // The error stays visible until the next query change, because each run clears it at its
        // start.
        error?.let { Text(it, color = Color(0xFFFF4D4D), modifier = Modifier.padding(horizontal = 15.dp)) }

        // =========================================================
        // 3. LISTA DE RESULTADOS (Filas Horizontales)
        // =========================================================
        if (isLoading) {
            // Fills the space below the title, so the spinner is centred in the area where the
            // list would be.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFFFF4D4D))
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 20.dp)
            ) {
                // When the list is empty, nothing renders below the title.
                items(animes) { anime ->
                    SearchResultItem(anime = anime, onAnimeClick = onAnimeClick)
                }
            }
        }
    }
}

/**
 * Draws one result row, and the whole row is the click target for onAnimeClick. Coil loads the
 * large JPG image into a 140×80 dp box, cropped with rounded corners.
 */
@Composable
fun SearchResultItem(anime: JikanAnime, onAnimeClick: (Int) -> Unit) {
    // Fila horizontal: imagen, título e icono
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onAnimeClick(anime.malId) }
            .padding(horizontal = 15.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // --- IMAGEN A LA IZQUIERDA ---
        AsyncImage(
            model = anime.images.jpg.largeImageUrl,
            contentDescription = anime.title,
            modifier = Modifier
                .width(140.dp)
                .height(80.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )

        Spacer(modifier = Modifier.width(15.dp))

        // --- TÍTULO A LA DERECHA ---
        // Limitamos el texto a 2 líneas máximo
        Text(
            text = anime.title,
            modifier = Modifier.weight(1f), // Ocupa el espacio disponible
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )

        // The title's weight(1f) gives it only the width left after the image, both spacers and
        // the 35 dp icon. Long titles therefore wrap to two lines and ellipsize instead of pushing
        // the icon out of the row.
        Spacer(modifier = Modifier.width(10.dp))

        // --- ICONO DE REPRODUCIR (Círculo con borde) ---
        Box(
            modifier = Modifier
                .size(35.dp)
                .border(1.5.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The icon is drawn without its own click handler, so tapping it triggers the row's
            // click like any other part of the row.
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "Reproducir",
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
        }
    }
}
