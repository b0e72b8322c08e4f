/*
 * Renders one form that either logs in or registers, chosen by isRegister, which also shows the
 * username field and switches the button and link texts. The button launches the matching request
 * in the composable's scope and disables itself until the request ends. On success it hands the
 * user's id, name and admin flag to onLoginSuccess; otherwise it shows an error. KoiTextField
 * gives these fields, and other screens' forms, one dark style.
 */
package com.example.koiflix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Logs in, or registers when switched to it; both answers carry the user on success and the
 * server's error otherwise.
 */
@Composable
fun LoginScreen(onLoginSuccess: (userId: Int, username: String, isAdmin: Boolean) -> Unit) {
    val primary = Color(0xFFFF4D4D)
    val scope = rememberCoroutineScope()

    // Toggling the mode keeps whatever was typed in every field.
    var isRegister by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0F0F0F))
            .padding(30.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("KOIFLIX", color = primary, fontSize = 36.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(30.dp))

        KoiTextField(email, { email = it }, "Correo electrónico")
        KoiTextField(password, { password = it }, "Contraseña", isPassword = true)
        if (isRegister) {
            KoiTextField(username, { username = it }, "Nombre de usuario")
        }

        error?.let { Text(it, color = primary, modifier = Modifier.padding(vertical = 8.dp)) }

        Button(
            onClick = {
                error = null
                isLoading = true
                scope.launch {
                    try {
                        // Email and username are trimmed while the password is sent as typed; the
                        // username is sent only on registration and is null on login.
                        val request = AuthRequest(email.trim(), password, if (isRegister) username.trim() else null)
                        val res = if (isRegister) RetrofitClient.api.register(request) else RetrofitClient.api.login(request)
                        val userId = res.userId
                        // Both a true success and a user id are needed; success without an id
                        // falls into the error branch.
                        if (res.success == true && userId != null) {
                            // Without a name from the server the typed username is used, which on
                            // login is the hidden field's value, often empty; a missing isAdmin
                            // counts as false.
                            onLoginSuccess(userId, res.username ?: username, res.isAdmin ?: false)
                        } else {
                            // Server error first, then its message, then a fixed text.
                            error = res.error ?: res.message ?: "No se pudo iniciar sesión"
                        }
                    } catch (e: Exception) {
                        error = "Error de conexión"
                    } finally {
                        // Re-enables the button after success, refusal or a thrown exception
                        // alike.
                        isLoading = false
                    }
                }
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = Color.White)
        ) {
            Text(if (isRegister) "Registrarse" else "Iniciar sesión")
        }

        // Also clears the error, since it belonged to the other mode.
        TextButton(onClick = { isRegister = !isRegister; error = null }) {
            Text(
                if (isRegister) "¿Ya tienes cuenta? Inicia sesión" else "¿No tienes cuenta? Regístrate",
                color = Color.White
            )
        }
    }
}

/**
 * The search box's dark field, with a label, for forms.
 */
@Composable
fun KoiTextField(value: String, onValueChange: (String) -> Unit, label: String, isPassword: Boolean = false) {
    val surfaceColor = Color(0xFF252525)
    // Password fields are masked; indicator lines are transparent so only the filled rounded box
    // shows.
    TextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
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
}
