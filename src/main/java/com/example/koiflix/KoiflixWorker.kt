/*
 * Runs as a periodic WorkManager job that, when the "push_notifs" preference is on, downloads the
 * video catalog JSON, counts the episodes across all entries and compares that count with the one
 * saved in "koiflix_settings". It then posts either a new-episodes notice or a random suggestion
 * through mostrarNotificacion, and stores the fresh count for the next run. Download or parse
 * failures return Result.retry so WorkManager reschedules the run. The companion object enqueues
 * the job every eight hours under one unique name, or cancels it by that name.
 */
package com.example.koiflix

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.TimeUnit

class KoiflixWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val sharedPrefs = applicationContext.getSharedPreferences("koiflix_settings", Context.MODE_PRIVATE)
        
        // 1. VERIFICAR SI EL USUARIO QUIERE NOTIFICACIONES
        val isAllowed = sharedPrefs.getBoolean("push_notifs", false)
        if (!isAllowed) {
            return Result.success() // No hacer nada si está desactivado
        }

        // 2. CONSULTAR EL API PARA VER CUÁNTOS ENLACES HAY
        val apiUrl = "${RetrofitClient.BASE_URL}/api/videos"
        val jsonString: String
        
        try {
            // withContext moves the blocking readText call onto the IO dispatcher, and readText
            // decodes the response body as UTF-8.
            jsonString = withContext(Dispatchers.IO) {
                val url = URL(apiUrl)
                url.readText()
            }
        } catch (e: Exception) {
            return Result.retry() // Si falla por internet, reinten luego
        }

        try {
            // Expects a top-level object whose values are objects, one per anime id; getJSONObject
            // throws on any other value type, which reaches the catch below and retries.
            val jsonObject = JSONObject(jsonString)
            var currentTotalLinks = 0

            // Contamos todos los episodios de todos los animes
            val keys = jsonObject.keys()
            // Sums the key counts of the inner objects, e.g. {"1":{"a":..,"b":..},"7":{"c":..}}
            // gives 2 + 1 = 3.
            while (keys.hasNext()) {
                val animeId = keys.next()
                val episodes = jsonObject.getJSONObject(animeId)
                currentTotalLinks += episodes.length()
            }

            // 3. COMPARAR CON LO QUE YA TENÍAMOS GUARDADO
            val oldTotalLinks = sharedPrefs.getInt("total_episodes_saved", 0)

            // A stored 0 means there is no earlier count, so the first run shows a suggestion
            // instead; 3 against a stored 2 fires the new-episodes notice, while 3 against 5 also
            // falls to the suggestion. Both branches save the current count, so a drop lowers the
            // baseline.
            if (currentTotalLinks > oldTotalLinks && oldTotalLinks != 0) {
                // Si hay más episodios, avisamos de los nuevos
                mostrarNotificacion(
                    "¡Nuevos Episodios!",
                    "Hemos agregado contenido fresco a Koiflix. ¡Ve a verlo!"
                )
                // Guardamos los nuevos valores
                sharedPrefs.edit().putInt("total_episodes_saved", currentTotalLinks).apply()
            } else {
                // Si no hay nada nuevo, guardamos el total y mandamos una sugerencia random
                sharedPrefs.edit().putInt("total_episodes_saved", currentTotalLinks).apply()
                val sugerencias = listOf(
                    "¿No sabes qué ver? Te recomendamos echar un vistazo al Top 10.",
                    "Continúa viendo tus animes favoritos donde los dejaste.",
                    "Descubre nuevas series en la pestaña de recomendaciones."
                )
                mostrarNotificacion("Sugerencia Koiflix", sugerencias.random())
            }

        } catch (e: Exception) {
            return Result.retry()
        }

        return Result.success()
    }

    /**
     * On Android O and later the channel must exist before a notification posted to it is shown,
     * so it is created on every call.
     */
    private fun mostrarNotificacion(titulo: String, mensaje: String) {
        val channelId = "koiflix_channel"
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Notificaciones Koiflix", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Android 12 and later require a mutability flag on PendingIntents; request code 0 with
        // FLAG_UPDATE_CURRENT makes every notification share one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(titulo)
            .setContentText(mensaje)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The id is the current time truncated to Int, so successive notifications get different
        // ids and stack instead of replacing each other.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }

    companion object {
        // 4. FUNCIÓN PARA PROGRAMAR LA TAREA PERIÓDICA
        fun startPeriodicWork(context: Context) {
            val workRequest = PeriodicWorkRequestBuilder<KoiflixWorker>(
                8, TimeUnit.HOURS  // Se revisa cada 8 horas automáticamente
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

            // KEEP leaves an already-enqueued job with this name untouched, so calling this on
            // every start does not reset its schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "KoiflixNotificationWork",
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )
        }

        fun stopPeriodicWork(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork("KoiflixNotificationWork")
        }
    }
}
