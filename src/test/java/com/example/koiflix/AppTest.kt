/*
 * Base for the app's Robolectric UI tests. It starts the stubs and launches MainActivity through
 * ActivityScenario. Its helpers wait for text, click, type, create users through the real API
 * client, and sign in ahead of time by writing MainActivity's preferences. Launched scenarios are
 * recorded so each test closes them afterwards.
 */
package com.example.koiflix

import android.content.Context
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.KoiflixStubs

/** Runs MainActivity against the stubs; the seeded demo user has the profiles Demo and Niños. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * An empty rule, since the activity is started by ActivityScenario and not by the rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    val context: Context = ApplicationProvider.getApplicationContext()
    val prefs = context.getSharedPreferences("koiflix_prefs", Context.MODE_PRIVATE)

    init {
        KoiflixStubs.start()
    }

    val launched = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch() = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    @After
    fun closeActivities() = launched.forEach { it.close() }

    /**
     * Waits up to 10 s until a node containing the text exists or, with shown false, until none
     * does.
     */
    fun waitFor(text: String, shown: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == shown }

    /**
     * Retries the whole find, enabled check and click until they succeed, so a button that is
     * still loading or disabled is waited for.
     */
    fun click(text: String) = rule.waitUntil(10_000) {
        runCatching { rule.onAllNodesWithText(text, substring = true).onFirst().assertIsEnabled().performClick() }.isSuccess
    }

    fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)

    fun newUser(name: String) = runBlocking {
        // nanoTime makes each email unique, so users from earlier tests never collide.
        RetrofitClient.api.register(AuthRequest("$name${System.nanoTime()}@koi.test", "secreto", name)).userId!!
    }

    fun profiles(userId: Int) = runBlocking { RetrofitClient.api.getProfiles(userId).profiles!! }

    /** The keys that MainActivity reads after login and profile selection. */
    fun signIn(userId: Int, profile: Profile? = null) = prefs.edit().putInt("koi_userId", userId).apply {
        // This apply is Kotlin's scope function on the editor; the final commit writes
        // synchronously, so the keys exist before launch.
        if (profile != null) putInt("koi_profile_id", profile.id).putString("koi_active_profile", profile.profileName)
    }.commit()
}
