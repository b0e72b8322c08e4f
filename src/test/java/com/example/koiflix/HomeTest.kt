/*
 * Drives the signed-in app through Robolectric and Compose against KoiflixStubs, covering the
 * tabs, search, the Yo screen, the notification switch and KoiflixWorker. Most tests sign in the
 * first profile of user 1 before launching MainActivity, then steer the UI only by visible texts,
 * so renaming a label breaks them. The search and worker tests change KoiflixStubs.animes and
 * videos. That object state is shared with the other tests, so each change is undone before the
 * test ends.
 */
package com.example.koiflix

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.*
import androidx.startup.InitializationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.KoiflixStubs

class HomeTest : AppTest() {
    /**
     * Profiles of user 1, the first entry of users.json, in seed order; index 1 is expected to be
     * the Niños profile.
     */
    private val demo = profiles(1)

    @Test
    fun eachTabShowsItsContentAndATapOpensTheDetails() {
        signIn(1, demo[0])
        launch()
        waitFor("Sousou no Frieren")
        click("Animes")
        waitFor("En emisión")
        // The stub's airing filter keeps only entries whose airing flag is true, and this tab is
        // expected not to list Naruto.
        waitFor("Naruto", false)
        click("Mis Listas")
        waitFor("Mi lista")
        click("Yo")
        waitFor("Cerrar sesión")
        click("Animes")
        click("One Piece")
        // Currently Airing is the status string of the Jikan record, so this shows that the
        // details screen loaded One Piece.
        waitFor("Currently Airing")
    }

    @Test
    fun searchListsPopularThenFiltersFromThreeLetters() {
        signIn(1, demo[0])
        launch()
        click("Buscador")
        waitFor("Shingeki no Kyojin")
        // A malformed entry that only the query roto matches; the app is expected to show its
        // connection error and drop the popular list.
        KoiflixStubs.animes += mapOf("mal_id" to "x", "title" to "Roto")
        rule.onNode(hasSetTextAction()).performTextReplacement("roto")
        waitFor("Error de conexión")
        waitFor("Shingeki", false)
        // Restores the shared list so later searches and tests see the seed data.
        KoiflixStubs.animes.removeLast()
        rule.onNode(hasSetTextAction()).performTextReplacement("piece")
        waitFor("One Piece")
        rule.onNodeWithText("Naruto").assertDoesNotExist()
        // Two letters: the stub would match Naruto for na, yet One Piece stays and Naruto does not
        // appear, so no new search ran below three letters.
        rule.onNode(hasSetTextAction()).performTextReplacement("na")
        waitFor("One Piece")
        rule.onNodeWithText("Naruto").assertDoesNotExist()
        click("One Piece")
        waitFor("Currently Airing")
    }

    @Test
    fun yoSwitchesProfileReturnsToSelectionAndLogsOut() {
        signIn(1, demo[0])
        launch()
        click("Yo")
        click("Niños")
        waitFor("Cambiar a")
        assertEquals(demo[1].id, prefs.getInt("koi_profile_id", -1))
        assertEquals("Niños", prefs.getString("koi_active_profile", null))
        click("Cambiar de perfil")
        click("Demo")
        click("Yo")
        click("Cerrar sesión")
        waitFor("Iniciar sesión")
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun notificationSwitchSchedulesAndCancelsTheWorker() {
        // Robolectric installs no content provider: this is the device's start of WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        signIn(1, demo[0])
        launch()
        click("Yo")
        // single() fails unless exactly one unique work of that name exists.
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("KoiflixNotificationWork").get().single().state }
        rule.onNode(isToggleable()).performClick()
        // Turning the first switch on must store push_notifs in koiflix_settings and enqueue the
        // work.
        assertTrue(context.getSharedPreferences("koiflix_settings", Context.MODE_PRIVATE).getBoolean("push_notifs", false))
        assertEquals(WorkInfo.State.ENQUEUED, work())
        rule.onNode(isToggleable()).performClick()
        assertEquals(WorkInfo.State.CANCELLED, work())
    }

    @Test
    fun workerSuggestsFirstThenAnnouncesNewEpisodesAndRetriesOnBadData() {
        val settings = context.getSharedPreferences("koiflix_settings", Context.MODE_PRIVATE)
        val worker = TestListenableWorkerBuilder<KoiflixWorker>(context).build()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val titles = { notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) } }
        // push_notifs is still unset, so a run succeeds without posting anything.
        assertEquals(Result.success(), runBlocking { worker.doWork() })
        assertEquals(0, notifications.size())
        settings.edit().putBoolean("push_notifs", true).commit()
        assertEquals(Result.success(), runBlocking { worker.doWork() })
        assertEquals(listOf("Sugerencia Koiflix"), titles())
        val tap = shadowOf(notifications.allNotifications[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // Adds an episode link for anime 20 so the next run finds a new episode.
        KoiflixStubs.videos["20"] = mutableMapOf("1" to "https://videos.koiflix.example/naruto/1.mp4")
        runBlocking { worker.doWork() }
        assertTrue("¡Nuevos Episodios!" in titles())
        @Suppress("UNCHECKED_CAST")
        (KoiflixStubs.videos as MutableMap<String, Any>)["20"] = "no es un objeto"
        assertEquals(Result.retry(), runBlocking { worker.doWork() })
        KoiflixStubs.videos.remove("20")
    }
}
