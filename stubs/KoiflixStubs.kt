// Stand-in for the servers that can't be had here, on 127.0.0.1 for the tests and the start: the
// app's API (kept in memory), Jikan over animes.json, and a word-by-word translation (glossary.txt).
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

@Suppress("UNCHECKED_CAST")
object KoiflixStubs {
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private fun data(name: String) = javaClass.getResourceAsStream("/stubs/$name")!!.readBytes()
    private fun <T> parse(text: String) = gson.fromJson(text, Any::class.java) as T
    private fun <T> file(name: String): T = parse(String(data(name)))

    val animes: MutableList<Map<String, Any?>> = file("animes.json")
    /** anime id -> episode -> link; tests may add links. */
    val videos: MutableMap<String, MutableMap<String, String>> = file("videos.json")
    private val glossary = String(data("glossary.txt")).lines().filter { ' ' in it }
        .associate { it.substringBefore(' ') to it.substringAfter(' ') }

    private class User(val id: Int, val email: String, val password: String, val username: String)
    private class StubProfile(val id: Int, val user_id: Int, var profile_name: String, var avatar_url: String?)
    private val users = mutableListOf<User>()
    private val profiles = mutableListOf<StubProfile>()
    private val lists = mutableMapOf<Int, Any?>()
    private var lastProfileId = 0
    private var base = ""

    init {
        file<List<Map<String, Any?>>>("users.json").forEach { seed ->
            val user = User(users.size + 1, seed["email"] as String, seed["password"] as String, seed["username"] as String)
            users += user
            (seed["profiles"] as List<*>).forEach { profiles += StubProfile(++lastProfileId, user.id, it as String, null) }
        }
    }

    /** Starts the server once per JVM and points the app's address settings at it. */
    @Synchronized
    fun start() {
        if (System.getProperty("koiflix.api") != null) return
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val (status, body) = try {
                synchronized(this) { route(ex) }
            } catch (e: Exception) {
                500 to mapOf("error" to e.toString())
            }
            val bytes = body as? ByteArray ?: gson.toJson(body).toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("koiflix.api", base)
        System.setProperty("koiflix.jikan", "$base/v4")
        System.setProperty("koiflix.translate", base)
    }

    private fun session(user: User) = 200 to mapOf("success" to true, "userId" to user.id, "username" to user.username, "isAdmin" to false)
    private fun fail(error: String) = 200 to mapOf("success" to false, "error" to error)
    private val ok = 200 to mapOf("success" to true)

    private fun route(ex: HttpExchange): Pair<Int, Any?> {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val body: Map<String, Any?> = String(ex.requestBody.readBytes()).let { if (it.isBlank()) emptyMap() else parse(it) }
        fun arg(key: String) = (body[key] ?: query[key])?.toString()?.trim()
        fun id(key: String) = arg(key)?.toIntOrNull()
        val owned = profiles.find { it.id == id("profileId") && it.user_id == id("userId") }
        val path = ex.requestURI.path
        val parts = path.trim('/').split('/')
        return when {
            path == "/api/register" -> {
                val (email, password, username) = listOf(arg("email"), arg("password"), arg("username"))
                when {
                    email.isNullOrEmpty() || password.isNullOrEmpty() || username.isNullOrEmpty() -> fail("Faltan datos")
                    users.any { it.email == email } -> fail("El correo ya está registrado")
                    else -> {
                        val user = User(users.size + 1, email, password, username).also { users += it }
                        profiles += StubProfile(++lastProfileId, user.id, username, null)
                        session(user)
                    }
                }
            }
            path == "/api/login" -> users.find { it.email == arg("email") && it.password == arg("password") }
                ?.let(::session) ?: fail("Correo o contraseña incorrectos")
            path == "/api/profiles" && ex.requestMethod == "GET" ->
                200 to mapOf("success" to true, "profiles" to profiles.filter { it.user_id == id("userId") })
            path == "/api/profiles" -> when {
                owned == null -> fail("Perfil no encontrado")
                ex.requestMethod == "DELETE" -> ok.also { profiles.remove(owned); lists.remove(owned.id) }
                arg("profileName").isNullOrEmpty() -> fail("El nombre no puede estar vacío")
                else -> ok.also { owned.profile_name = arg("profileName")!!; owned.avatar_url = arg("avatarUrl")?.ifEmpty { null } }
            }
            path == "/api/userdata" -> when {
                owned == null -> fail("Perfil no encontrado")
                ex.requestMethod == "POST" -> ok.also { lists[owned.id] = body["myList"] }
                else -> 200 to mapOf("myList" to (lists[owned.id] ?: emptyList<Any>()))
            }
            path == "/api/videos" -> 200 to videos
            path == "/poster.png" -> 200 to data("poster.png")
            path == "/get" -> 200 to mapOf("responseData" to mapOf("translatedText" to translate(query["q"].orEmpty())))
            path == "/v4/anime" -> page(animes.filter { it["title"].toString().contains(query["q"].orEmpty(), ignoreCase = true) }, query)
            path == "/v4/top/anime" -> page(
                when (query["filter"]) {
                    "airing" -> animes.filter { it["airing"] == true }
                    "bypopularity" -> animes.sortedBy { it["popularity"] as Long }
                    else -> animes.sortedByDescending { it["score"] as Double }
                }, query
            )
            parts.size == 4 && parts[1] == "anime" -> {
                val anime = animes.find { it["mal_id"].toString() == parts[2] } ?: return 404 to mapOf("error" to "Not Found")
                if (parts[3] == "full") 200 to mapOf("data" to withPoster(anime))
                else 200 to mapOf("data" to (anime["recommendations"] as List<*>).mapNotNull { rec ->
                    animes.find { it["mal_id"] == rec }?.let { mapOf("entry" to withPoster(it)) }
                })
            }
            else -> 404 to mapOf("error" to "Not Found")
        }
    }

    /**
     * limit is used as given, with no upper bound, and the reply carries no pagination object,
     * whereas Jikan caps limit at 25 and returns pagination with each list.
     */
    private fun page(titles: List<Map<String, Any?>>, query: Map<String, String>) =
        200 to mapOf("data" to titles.take(query["limit"]?.toIntOrNull() ?: 25).map(::withPoster))

    /**
     * Every anime gets the same local poster URL, where Jikan gives each title its own image
     * links.
     */
    private fun withPoster(anime: Map<String, Any?>) =
        anime + ("images" to mapOf("jpg" to mapOf("image_url" to "$base/poster.png", "large_image_url" to "$base/poster.png")))

    /**
     * Translates word by word through the glossary and leaves unknown words as they are, unlike a
     * real translation service, which works on whole sentences.
     */
    private fun translate(text: String) = Regex("[A-Za-z']+").replace(text) { word ->
        glossary[word.value.lowercase()]?.let { if (word.value[0].isUpperCase()) it.replaceFirstChar(Char::uppercase) else it } ?: word.value
    }
}
