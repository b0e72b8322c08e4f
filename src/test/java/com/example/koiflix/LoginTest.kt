/*
 * Runs the login, registration and profile-selection screens against the stub API, checking both
 * the UI and the stored preferences.
 */
package com.example.koiflix

import androidx.compose.ui.test.*
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun startsOnLoginAndRegisteringLeadsToTheNewProfile() {
        launch()
        click("¿No tienes cuenta? Regístrate")
        // nanoTime keeps the email new, since the stub keeps users in memory and refuses an email
        // that is already registered.
        type("Correo electrónico", "ana${System.nanoTime()}@koi.test")
        type("Contraseña", "secreto")
        type("Nombre de usuario", "Ana")
        click("Registrarse")
        // Registering makes the stub add one profile named after the username, so Ana must appear
        // on the selection screen.
        waitFor("¿Quién está viendo?")
        waitFor("Ana")
        assertEquals("Ana", prefs.getString("koi_username", null))
    }

    @Test
    fun refusedLoginShowsTheServerErrorAndEachUserSeesOnlyOwnProfiles() {
        newUser("Berta")
        launch()
        type("Correo electrónico", "demo@koiflix.example")
        type("Contraseña", "mala")
        click("Iniciar sesión")
        waitFor("Correo o contraseña incorrectos")
        type("Contraseña", "koi12345")
        click("Iniciar sesión")
        waitFor("Niños")
        // Berta belongs to another user, and the stub lists only the profiles whose user_id equals
        // the requested userId.
        rule.onNodeWithText("Berta").assertDoesNotExist()
    }

    @Test
    fun chosenProfileOpensHomeAlsoAfterARestart() {
        val userId = newUser("Carla")
        signIn(userId)
        val first = launch()
        click("Carla")
        waitFor("Top 10")
        // Closing and relaunching checks that the chosen profile id survives a restart and skips
        // the selection screen.
        first.close()
        launch()
        waitFor("Top 10")
        assertEquals(profiles(userId).single().id, prefs.getInt("koi_profile_id", -1))
    }

    @Test
    fun editsAndDeletesAProfile() {
        val userId = newUser("Dani")
        signIn(userId)
        launch()
        waitFor("Dani")
        rule.onNodeWithContentDescription("Editar Dani").performClick()
        type("Nombre del perfil", "Daniela")
        type("URL del avatar", "https://koi.test/a.png")
        click("Guardar")
        waitFor("Guardar", false)
        waitFor("Daniela")
        assertEquals("https://koi.test/a.png", profiles(userId).single().avatarUrl)
        rule.onNodeWithContentDescription("Eliminar Daniela").performClick()
        waitFor("Daniela", false)
        assertEquals(0, profiles(userId).size)
    }
}
