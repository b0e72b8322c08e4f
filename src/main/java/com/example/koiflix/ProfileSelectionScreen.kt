/*
 * Shows the user's profiles and lets each be chosen, edited inline or deleted. A counter keys the
 * loading effect. change runs a server call and, when it succeeds, closes the editor and bumps the
 * counter so the list is fetched again. One shared pair of edit fields and a single editingId mean
 * only one profile is edited at a time. ProfileAvatar draws every avatar here and on the home
 * profile page.
 */
package com.example.koiflix

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.*
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Lists the user's profiles; each can be chosen, edited (name and avatar together) or deleted.
 * Every change reloads the list from the server.
 */
@Composable
fun ProfileSelectionScreen(
    userId: Int,
    onProfileSelected: (profileId: Int, profileName: String, avatarUrl: String) -> Unit
) {
    val primary = Color(0xFFFF4D4D)
    val scope = rememberCoroutineScope()

    var profiles by remember { mutableStateOf(listOf<Profile>()) }
    var error by remember { mutableStateOf<String?>(null) }
    // -1 means no editor is open.
    var editingId by remember { mutableIntStateOf(-1) }
    var editName by remember { mutableStateOf("") }
    var editAvatar by remember { mutableStateOf("") }
    // Bumped after each accepted change, which runs the load again.
    var reload by remember { mutableIntStateOf(0) }

    // Runs with 0 at first composition, then after each increment; a failed load keeps the list
    // already shown and only sets the error.
    LaunchedEffect(reload) {
        try {
            profiles = RetrofitClient.api.getProfiles(userId).profiles ?: emptyList()
        } catch (e: Exception) {
            error = "Error de conexión"
        }
    }

    // Takes the request as a suspend lambda so delete and edit share one result handling; on
    // refusal the editor stays open with its text so the user can try again.
    fun change(call: suspend () -> SimpleResponse) {
        scope.launch {
            try {
                val res = call()
                if (res.success == true) {
                    error = null
                    editingId = -1
                    reload++
                } else {
                    error = res.error ?: res.message ?: "No se pudo guardar"
                }
            } catch (e: Exception) {
                error = "Error de conexión"
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F0F0F)).padding(15.dp)) {
        Text("¿Quién está viendo?", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        error?.let { Text(it, color = primary, modifier = Modifier.padding(vertical = 8.dp)) }

        LazyColumn {
            items(profiles) { profile ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onProfileSelected(profile.id, profile.profileName, profile.avatarUrl ?: "") }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ProfileAvatar(profile.avatarUrl, 60.dp)
                    Spacer(modifier = Modifier.width(15.dp))
                    Text(profile.profileName, modifier = Modifier.weight(1f), color = Color.White, fontSize = 18.sp)
                    // Opening another profile's editor overwrites editName and editAvatar,
                    // dropping any unsaved text from the first.
                    IconButton(onClick = {
                        editingId = profile.id
                        editName = profile.profileName
                        editAvatar = profile.avatarUrl ?: ""
                    }) {
                        Icon(Icons.Filled.Edit, contentDescription = "Editar ${profile.profileName}", tint = Color.White)
                    }
                    // Deletes at once, with no confirmation step.
                    IconButton(onClick = { change { RetrofitClient.api.deleteProfile(DeleteProfileRequest(userId, profile.id)) } }) {
                        Icon(Icons.Filled.Delete, contentDescription = "Eliminar ${profile.profileName}", tint = primary)
                    }
                }
                // Drawn inside the same lazy item, right under the profile's row.
                if (editingId == profile.id) {
                    KoiTextField(editName, { editName = it }, "Nombre del perfil")
                    KoiTextField(editAvatar, { editAvatar = it }, "URL del avatar")
                    Row {
                        // Both fields are trimmed, so a blank avatar is sent as an empty string.
                        TextButton(onClick = {
                            change { RetrofitClient.api.editProfile(EditProfileRequest(userId, profile.id, editName.trim(), editAvatar.trim())) }
                        }) { Text("Guardar", color = primary) }
                        // Only closes the editor; nothing is sent.
                        TextButton(onClick = { editingId = -1 }) { Text("Cancelar", color = Color.White) }
                    }
                }
            }
        }
    }
}

/**
 * A round avatar; a plain grey circle with a person where there is no picture.
 */
@Composable
fun ProfileAvatar(avatarUrl: String?, size: Dp) {
    // One modifier for both branches, so the placeholder and the picture get the same size and
    // round clip.
    val modifier = Modifier.size(size).clip(CircleShape)
    // Blank strings, such as the empty string callers pass for a missing avatar, also get the
    // placeholder.
    if (avatarUrl.isNullOrBlank()) {
        Box(modifier = modifier.background(Color(0xFF252525)), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Person, contentDescription = null, tint = Color.Gray)
        }
    } else {
        AsyncImage(model = avatarUrl, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    }
}
