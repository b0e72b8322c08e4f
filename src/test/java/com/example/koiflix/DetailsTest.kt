/*
 * Drives the details screen end to end against the stubs. Each test creates a fresh user, signs in
 * with its first profile, opens a title from the home list and checks one feature. openFromHome
 * waits for Sinopsis, which appears only once the title's data has loaded.
 */
package com.example.koiflix

import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.*
import androidx.core.view.descendants
import androidx.test.espresso.Espresso.pressBack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DetailsTest : AppTest() {
    private fun openFromHome(title: String, userId: Int, profile: Profile) {
        signIn(userId, profile)
        launch()
        click(title)
        waitFor("Sinopsis")
    }

    /**
     * Scrolls the first scrollable node to the recommendations header, then to the target; the
     * whole chain is retried until both rows exist in the lazy list.
     */
    private fun scrollTo(text: String) = rule.waitUntil(10_000) {
        runCatching {
            rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Recomendaciones")).performScrollToNode(hasText(text))
        }.isSuccess
    }

    @Test
    fun showsTheDataTheSpanishSynopsisAndOpensARecommendation() {
        val userId = newUser("Fede")
        openFromHome("Cowboy Bebop", userId, profiles(userId)[0])
        waitFor("8.75 · TV · Finished Airing · 26 episodios")
        waitFor("Action, Sci-Fi")
        // This is the stub's translated text, so it checks that the translation replaced the
        // original synopsis.
        waitFor("El tripulación de un nave caza criminales en espacio.")
        scrollTo("Recomendaciones")
        click("Fullmetal Alchemist: Brotherhood")
        waitFor("Dos hermanos buscan")
    }

    @Test
    fun myListAddsForThisProfileOnlyAndRemoves() {
        val userId = newUser("Gala")
        val profile = profiles(userId)[0]
        openFromHome("Fullmetal Alchemist: Brotherhood", userId, profile)
        click("Añadir a Mi lista")
        waitFor("Quitar de Mi lista")
        rule.onNodeWithContentDescription("Volver").performClick()
        click("Mis Listas")
        waitFor("TV · 64 episodios")
        // The seeded user 1's first profile still has an empty list, so the add went only to this
        // user's profile.
        assertEquals(0, runBlocking { RetrofitClient.api.getUserData(1, profiles(1)[0].id).myList!!.size })
        click("Fullmetal Alchemist: Brotherhood")
        click("Quitar de Mi lista")
        waitFor("Añadir a Mi lista")
        // The system back leaves the details page just as the arrow does, through the screen's
        // BackHandler.
        pressBack()
        click("Mis Listas")
        waitFor("Tu lista está vacía")
    }

    @Test
    fun playsTheEpisodeLinkOrSaysItIsNotAvailableAndGoesBack() {
        val userId = newUser("Hugo")
        openFromHome("Cowboy Bebop", userId, profiles(userId)[0])
        scrollTo("Episodio 2")
        click("Episodio 2")
        var videos = listOf<VideoView>()
        rule.waitUntil(10_000) {
            // The VideoView lives in the view tree, not in Compose semantics, so it is searched
            // for among the decor view's descendants.
            launched[0].onActivity { videos = (it.window.decorView as ViewGroup).descendants.filterIsInstance<VideoView>().toList() }
            videos.isNotEmpty()
        }
        assertEquals("https://videos.koiflix.example/bebop/2.mp4", shadowOf(videos[0]).videoURIString)
        rule.onNodeWithContentDescription("Volver").performClick()
        scrollTo("Episodio 3")
        click("Episodio 3")
        // With no link for episode 3 in the stubs, the player shows its message instead of a
        // video.
        waitFor("Este episodio no está disponible")
        pressBack()
        waitFor("Sinopsis")
    }
}
