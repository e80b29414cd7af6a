// Stand-in for the app's backend (its own web services, which cannot be had): an HTTPS server on 127.0.0.1:443.
package be.misano.standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import kotlin.random.Random

/**
 * The app's backend for the hosts in stubs/hosts, doing the work of every endpoint with state kept
 * across calls. Its TLS key is the PKCS12 file the JVM trusts (javax.net.ssl.trustStore). It never
 * grants a purchase or a subscription: only [setSubscriptionEnd] sets an end date.
 */
class StandInServer {

    /** A registered user; the field names are the app's MobileUser JSON names. */
    data class Account(
        var id: Int, var name: String, var firstName: String, var country: String, var email: String,
        var password: String, var registrationDate: Long, var newsLetter: Int, var terms: Int, var privacy: Int,
        var controlCode: String, var active: Int, var loginMethod: String, var appleKey: String, var fbKey: String,
        var googleKey: String, var androidSubscriptionEnddate: Long, var iosSubscriptionEnddate: Long,
        var websiteSubscriptionEnddate: Long, var postalCode: String, var birthYear: Int, var sex: String,
        var androidOrderId: String, var iOSOrderId: String, var websiteOrderId: Int)

    /** A mail the server sent (activation link, new password). */
    data class Mail(val to: String, val subject: String, val body: String)

    /** A shared route: code (routeId of the share answer, looked up by getRouteByCode), number (QR lookup). */
    data class SharedRoute(val code: String, val number: Int, val userId: Int, val groupId: Int, val nodes: String,
                           val distance: Double, val created: Long)

    data class Checkin(val latitude: Double, val longitude: Double, val app: String, val platform: String, val ip: String,
                       val received: Long)

    /** A user's saved route as synced; the field names are the app's LocalSavedRoute JSON names. */
    data class SavedRoute(var userid: Int, var controlcode: String, var name: String?, var distance: Double,
                          var latitude: Double, var longitude: Double, var fetchcode: String?, var routesource: Int,
                          var description: String?, var node_coords: String?, var date_in_milliseconds: Long,
                          var timestamp: Long, var deleted: Int)

    private class Progress(val pointsScored: Int, val timestamp: Long, val secs: Int, val completed: Int)
    private class Score(val score: Int, val showName: Boolean)
    private class Visit(val trackId: Int, val lat: Double, val lon: Double, val date: Long, val mode: String?)
    private class QrRoute(val coordinates: List<DoubleArray>, val distance: Double)
    private class Req(val method: String, val host: String, val path: String, val params: Map<String, String>)
    private class Res(val status: Int, val type: String, val body: ByteArray)
    private class BadRequest(message: String) : Exception(message)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()
    private val net = Network()
    private val pois = Seed.pois(net)
    private val accounts = ArrayList<Account>()
    private var nextUserId = 1001
    private val routes = HashMap<Int, LinkedHashMap<String, SavedRoute>>()
    private val shared = ArrayList<SharedRoute>()
    private val checkinList = ArrayList<Checkin>()
    private val mailList = ArrayList<Mail>()
    private val elevations = HashMap<String, List<DoubleArray>>()
    private val owned = HashMap<Int, MutableSet<Int>>()
    private val voucherUsers = HashMap<String, Int>()
    private val progress = HashMap<Int, HashMap<Int, Progress>>()
    private val scores = HashMap<Pair<Int, Int>, Score>()
    private val visits = HashMap<Int, LinkedHashMap<Int, Visit>>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private var networkDb: ByteArray? = null
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    // ------------------------------------------------------------------ driver

    fun start() {
        val pass = (System.getProperty("javax.net.ssl.trustStorePassword") ?: error("javax.net.ssl.trustStorePassword is not set")).toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore") ?: error("javax.net.ssl.trustStore is not set")).inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, pass) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        networkDb = Media.networkDb(net)
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "standin-server").apply { isDaemon = true } }
        executor = pool
        // the address the hosts file gives the app's hosts (127.0.0.1 in the project's own)
        val address = File(System.getProperty("jdk.net.hosts.file") ?: "").takeIf { it.isFile }?.readLines()?.first()?.substringBefore(' ') ?: "127.0.0.1"
        server = HttpsServer.create(InetSocketAddress(address, 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            setExecutor(pool)
            createContext("/") { exchange(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
    }

    /** Plays the user's click on the activation link of the mail. */
    fun activate(email: String): Boolean = synchronized(lock) {
        val a = account(email) ?: return false
        a.active = 1
        true
    }

    /** The only way an end date is set: the website subscription end (ms) of the user. */
    fun setSubscriptionEnd(email: String, millis: Long) = synchronized(lock) {
        (account(email) ?: error("no account $email")).websiteSubscriptionEnddate = millis
    }

    val users: List<Account> get() = synchronized(lock) { accounts.map { it.copy() } }
    val mails: List<Mail> get() = synchronized(lock) { mailList.toList() }
    val sharedRoutes: List<SharedRoute> get() = synchronized(lock) { shared.toList() }
    val checkins: List<Checkin> get() = synchronized(lock) { checkinList.toList() }
    /** The saved routes the server holds for a user (deleted ones included, with deleted = 1). */
    fun routesOf(email: String): List<SavedRoute> = synchronized(lock) {
        account(email)?.let { a -> routes[a.id]?.values?.map { it.copy() } } ?: emptyList()
    }
    /** The challenge group ids a user owns (redeemed with a voucher). */
    fun groupsOf(email: String): Set<Int> = synchronized(lock) { account(email)?.let { owned[it.id]?.toSet() } ?: emptySet() }

    // ------------------------------------------------------------------ http

    private fun exchange(ex: HttpExchange) {
        val res = try {
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
            val params = HashMap<String, String>()
            ex.requestURI.rawQuery?.let { params.putAll(parseForm(it)) }
            val body = ex.requestBody.readBytes().decodeToString()
            if (body.isNotBlank()) params.putAll(parseForm(body))
            val req = Req(ex.requestMethod, host, ex.requestURI.path, params)
            synchronized(lock) { handle(req) }
        } catch (e: BadRequest) {
            Res(400, TEXT, (e.message ?: "bad request").toByteArray())
        } catch (e: Exception) {
            System.err.println("stand-in server: ${ex.requestURI}: $e")
            Res(500, TEXT, e.toString().toByteArray())
        }
        ex.responseHeaders.add("Content-Type", res.type)
        ex.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
        ex.responseBody.use { it.write(res.body) }
    }

    private fun parseForm(s: String): Map<String, String> = try {
        s.split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
    } catch (e: IllegalArgumentException) {
        throw BadRequest("bad form encoding")
    }

    private fun handle(r: Req): Res {
        val p = r.path
        fun ws(name: String) = p.matches(Regex("/[a-z]{2}/0/none/webservices/$name"))
        val groupEndpoint = Regex("/[a-z]{2}/webservices/(challenge|playroutes)/(\\d+)").matchEntire(p)
        val groupAsset = Regex("/custom-assets/challenges/wk/groups/(\\d+)/(cover\\.png|theme\\.jpg|theme_challenge_(\\d+)\\.jpg)").matchEntire(p)
        val mapThumb = Regex("/[a-z]{2}/webservices/map/(-?[0-9.]+),(-?[0-9.]+),(\\d+)").matchEntire(p)
        return when (r.host) {
            "service.example" -> when {
                ws("LoginMobileUserVfWk") -> login(r)
                ws("getRouteByCodeVfWk") -> routeByCode(r)
                ws("InsertAppCheckin") -> checkin(r)
                ws("ShareRouteVfWk") -> share(r)
                ws("GetSuggestedRoutesVfWk") -> suggested(r)
                p.matches(Regex("/[a-z]{2}/activate/[0-9a-f]+")) -> activationLink(p.substringAfterLast('/'))
                p.matches(Regex("/[a-z]{2}/share/qr/[A-Z0-9]+\\.png")) -> shareQr(p.substringAfterLast('/').removeSuffix(".png"))
                p.matches(Regex("/[a-z]{2}/share/[A-Z0-9]+")) -> sharePage(p.substringAfterLast('/'))
                else -> notFound()
            }
            "api.routes.example" -> when {
                ws("RegisterMobileUserVfWk") -> register(r)
                ws("RefreshDataMobileUserVfWk") -> { key(r); json(identify(r)) }
                ws("EditDataMobileUserVfWk") -> editUser(r)
                ws("SyncMobileUserVfWk") -> sync(r)
                else -> notFound()
            }
            "apps.trailmaps.example" -> when {
                ws("DeleteDataMobileUser") -> deleteUser(r)
                ws("PasswordMobileUserVfWk") -> newPassword(r)
                else -> notFound()
            }
            "tools.routes.example" -> when {
                p == "/webservices/getlastsqliteversion.ashx" -> text(net.version)
                p.matches(Regex("/userdata/\\d+/sqlite/[A-Za-z0-9_]+\\.db")) ->
                    if (p.substringAfterLast('/') == net.version + ".db") Res(200, "application/octet-stream", networkDb!!) else notFound()
                else -> notFound()
            }
            "tools.routeservice.example" -> if (p == "/webservices/getdirections.ashx") directions(r) else notFound()
            "storage.routes.example" -> Regex("/routes/data_(\\d+)\\.zip").matchEntire(p)?.let { m ->
                group(m.groupValues[1].toInt())?.let { g -> Res(200, "application/zip", cached("zip${g.id}") { Media.challengeZip(g) }) }
            } ?: notFound()
            "apps.routeservice.example", "apps.trailservice.example" -> when {
                groupEndpoint != null -> challengeGroup(r, groupEndpoint.groupValues[2].toInt())
                r.host == "apps.routeservice.example" && p.matches(Regex("/[a-z]{2}/webservices/qr/\\d+")) -> qrRoute(r, p.substringAfterLast('/').toInt())
                r.host == "apps.routeservice.example" && p.matches(Regex("/[a-z]{2}/webservices/zcard/.+")) -> zcard(r, p.substringAfter("/zcard/"))
                r.host == "apps.trailservice.example" && ws("generateElevationProfile") -> elevationToken(r)
                r.host == "apps.trailservice.example" && p.matches(Regex("/[a-z]{2}/0/none/webservices/elevation/[0-9a-f]+/[0-9a-fA-F]+")) ->
                    elevations[p.split("/")[6]]?.let { Res(200, HTML, Media.elevationPage(it, p.substringAfterLast('/')).toByteArray()) } ?: notFound()
                groupAsset != null -> groupImage(groupAsset)
                else -> notFound()
            }
            "apps.trailhub.example", "apps.maptiles.example", "cdn.example", "assets.example" -> when {
                groupAsset != null -> groupImage(groupAsset)
                p == "/custom-assets/challenges/wk/groups/cover_default.png" -> png("cover_default")
                mapThumb != null && r.host != "cdn.example" && r.host != "assets.example" -> Res(200, PNG, cached("map$p") {
                    Media.staticMap(net, mapThumb.groupValues[1].toDouble(), mapThumb.groupValues[2].toDouble(), mapThumb.groupValues[3].toInt())
                })
                r.host == "cdn.example" && p.matches(Regex("/suggested/30\\d/\\d\\.jpg")) -> suggestedImage(p)
                r.host == "cdn.example" && p.matches(Regex("/suggested/30\\d/route\\.gpx")) -> suggestedGpx(p.split("/")[2].toInt())
                r.host == "cdn.example" && p.matches(Regex("/poi/\\d+\\.jpg")) ->
                    if (pois.any { "/poi/${it.id}.jpg" == p }) jpg(p) else notFound()
                else -> notFound()
            }
            "www.trailhub.example" -> when (p) {
                "/terms" -> page("Terms of use", "The app plans walking and cycling routes on the node networks; routes and directions are a guide, " +
                    "check the signs on the way.", "An account is personal. Challenge groups and the subscription are bought per account and year.")
                "/privacy" -> page("Privacy policy", "We keep your e-mail address, name, postal code, year of birth and sex to run your account, " +
                    "and your saved routes, visited tracks and challenge scores to sync them.", "Deleting your account removes all of its data.")
                else -> notFound()
            }
            "apps.routes.example" -> if (p == "/assets/mapboxstyles/mystyle.json")
                Res(200, JSON, "{\"version\":8,\"name\":\"standin\",\"sources\":{},\"layers\":[{\"id\":\"background\",\"type\":\"background\",\"paint\":{\"background-color\":\"#e8f0dc\"}}]}".toByteArray())
            else notFound()
            else -> notFound()
        }
    }

    // ------------------------------------------------------------------ helpers

    private fun text(s: String) = Res(200, TEXT, s.toByteArray())
    private fun json(o: Any) = Res(200, JSON, gson.toJson(o).toByteArray())
    private fun page(title: String, vararg lines: String) = Res(200, HTML, ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>" +
        "<h1>$title</h1>" + lines.joinToString("") { "<p>$it</p>" } + "</body></html>").toByteArray())
    private fun notFound() = Res(404, TEXT, "not found".toByteArray())
    private fun png(key: String) = Res(200, PNG, cached(key) { Media.picture(key, "png") })
    private fun jpg(key: String) = Res(200, JPEG, cached(key) { Media.picture(key, "jpg") })
    private fun cached(key: String, make: () -> ByteArray): ByteArray = files.getOrPut(key, make)

    private fun need(r: Req, name: String): String = r.params[name] ?: throw BadRequest("missing $name")
    private fun needInt(r: Req, name: String): Int = need(r, name).trim().toIntOrNull() ?: throw BadRequest("$name is not a number")
    private fun optInt(r: Req, name: String, default: Int): Int =
        r.params[name]?.let { it.trim().toIntOrNull() ?: throw BadRequest("$name is not a number") } ?: default
    private fun key(r: Req) { if (need(r, "key") != KEY) throw BadRequest("wrong key") }

    private fun parse(s: String, what: String): JsonElement = try {
        JsonParser.parseString(s)
    } catch (e: Exception) {
        throw BadRequest("$what is not JSON")
    }
    private fun parseObject(s: String, what: String): JsonObject =
        parse(s, what).takeIf { it.isJsonObject }?.asJsonObject ?: throw BadRequest("$what is not a JSON object")
    private fun parseArray(s: String, what: String): JsonArray? = parse(s, what).let {
        when { it.isJsonNull -> null; it.isJsonArray -> it.asJsonArray; else -> throw BadRequest("$what is not a JSON array") }
    }
    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.int(name: String): Int? = try { get(name)?.takeIf { it.isJsonPrimitive }?.asInt } catch (e: NumberFormatException) { null }
    private fun JsonObject.long(name: String): Long? = try { get(name)?.takeIf { it.isJsonPrimitive }?.asLong } catch (e: NumberFormatException) { null }
    private fun JsonObject.double(name: String): Double? = try { get(name)?.takeIf { it.isJsonPrimitive }?.asDouble } catch (e: NumberFormatException) { null }

    private fun account(email: String) = accounts.firstOrNull { it.email == email.trim().lowercase() }
    private fun group(id: Int) = Seed.groups.firstOrNull { it.id == id }

    /** The account the posted userdata JSON names (id and e-mail must both match); else 400. */
    private fun identify(r: Req): Account {
        val u = parseObject(need(r, "userdata"), "userdata")
        val id = u.int("id") ?: throw BadRequest("userdata without id")
        val email = u.str("email")?.trim()?.lowercase() ?: throw BadRequest("userdata without email")
        return accounts.firstOrNull { it.id == id && it.email == email } ?: throw BadRequest("no such account")
    }

    private fun randomCode(length: Int, alphabet: String) = (1..length).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")

    // ------------------------------------------------------------------ accounts

    private fun login(r: Req): Res {
        val email = need(r, "email").trim().lowercase()
        val password = need(r, "password")
        val a = account(email)
        return when (need(r, "method")) {
            "normal" -> when {
                a == null || a.password != password -> text("NoAccount")
                a.active != 1 -> text("NotActivated")
                else -> json(a)
            }
            "fb" -> if (a == null || a.fbKey == "none" || a.fbKey != password) text("NoFbAccount")
                else if (a.active != 1) text("NotActivated") else json(a)
            "google" -> if (a == null || a.googleKey == "none" || a.googleKey != password) text("NoGoogleAccount")
                else if (a.active != 1) text("NotActivated") else json(a)
            else -> throw BadRequest("unknown method")
        }
    }

    private fun register(r: Req): Res {
        key(r)
        val u = parseObject(need(r, "udata"), "udata")
        val method = need(r, "method")
        if (method !in setOf("normal", "fb", "google")) throw BadRequest("unknown method")
        val email = u.str("email")?.trim()?.lowercase() ?: throw BadRequest("udata without email")
        val password = u.str("password") ?: throw BadRequest("udata without password")
        val fbKey = u.str("fbKey") ?: "none"
        val googleKey = u.str("googleKey") ?: "none"
        val country = u.str("country") ?: ""
        val postal = u.str("postalCode") ?: ""
        if (!email.matches(EMAIL) || password.isBlank() || u.int("terms") != 1 || u.int("privacy") != 1 ||
            (u.str("firstName") ?: "").isBlank() || (u.str("name") ?: "").isBlank() ||
            (method == "fb" && (fbKey == "none" || fbKey.isBlank())) || (method == "google" && (googleKey == "none" || googleKey.isBlank()))
        ) return text("InvalidRequest")
        if (account(email) != null) return text("AccountExists")
        if (!postalValid(country, postal)) return text("InvalidPostal")
        val social = method != "normal"
        val a = Account(nextUserId++, u.str("name")!!.trim(), u.str("firstName")!!.trim(), country, email, password,
            System.currentTimeMillis(), u.int("newsLetter") ?: 0, 1, 1, randomCode(32, "0123456789abcdef"),
            if (social) 1 else 0, method, "none", if (method == "fb") fbKey else "none", if (method == "google") googleKey else "none",
            0L, 0L, 0L, postal.trim(), u.int("birthYear") ?: 0, u.str("sex") ?: "x", "none", "none", 0)
        accounts.add(a)
        if (!social) mailList.add(Mail(email, "Activeer je account",
            "Klik op https://service.example/nl/activate/${a.controlCode} om je account te activeren."))
        return json(a)
    }

    /** A postal code that can be valid for the country: at least 4 characters, and the country's form. */
    private fun postalValid(country: String, postal: String): Boolean {
        val p = postal.trim().uppercase().replace(" ", "")
        if (p.length < 4) return false
        return when (country) {
            "be" -> p.matches(Regex("\\d{4}"))
            "lu" -> p.matches(Regex("(L-)?\\d{4}"))
            "nl" -> p.matches(Regex("\\d{4}([A-Z]{2})?"))
            "de", "fr" -> p.matches(Regex("\\d{5}"))
            else -> true
        }
    }

    private fun activationLink(code: String): Res {
        val a = accounts.firstOrNull { it.controlCode == code } ?: return notFound()
        a.active = 1
        return Res(200, HTML, "<!DOCTYPE html><html><body><p>Je account ${a.email} is geactiveerd.</p></body></html>".toByteArray())
    }

    private fun editUser(r: Req): Res {
        key(r)
        val a = identify(r)
        val u = parseObject(need(r, "userdata"), "userdata")
        val country = u.str("country")?.takeIf { it in setOf("be", "de", "nl", "fr", "lu", "wo") } ?: a.country
        val postal = u.str("postalCode") ?: a.postalCode
        if (!postalValid(country, postal)) return text("InvalidPostal")
        u.str("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { a.name = it }
        u.str("firstName")?.trim()?.takeIf { it.isNotEmpty() }?.let { a.firstName = it }
        a.country = country
        a.postalCode = postal.trim()
        u.int("birthYear")?.let { a.birthYear = it }
        u.str("sex")?.takeIf { it in setOf("deheer", "mevrouw", "x") }?.let { a.sex = it }
        u.int("newsLetter")?.let { a.newsLetter = if (it == 1) 1 else 0 }
        return json(a)
    }

    private fun deleteUser(r: Req): Res {
        key(r)
        val u = parseObject(need(r, "userdata"), "userdata")
        val a = accounts.firstOrNull { it.id == u.int("id") && it.email == u.str("email")?.trim()?.lowercase() } ?: return text("NoAccount")
        accounts.remove(a)
        routes.remove(a.id); owned.remove(a.id); progress.remove(a.id); visits.remove(a.id)
        scores.keys.removeAll { it.first == a.id }
        return text("ok")
    }

    private fun newPassword(r: Req): Res {
        key(r)
        val a = account(need(r, "email")) ?: return text("NoAccount")
        val pw = randomCode(10, "abcdefghjkmnpqrstuvwxyz23456789")
        a.password = doubleHash(pw)
        mailList.add(Mail(a.email, "Je nieuwe wachtwoord", "Je nieuwe wachtwoord: $pw"))
        return text("PasswordChanged")
    }

    // ------------------------------------------------------------------ routes

    private fun share(r: Req): Res {
        key(r)
        val groupId = needInt(r, "groupId")
        val userId = needInt(r, "userId")
        val nodes = need(r, "nodes").trim()
        val distance = need(r, "distance").trim().toDoubleOrNull() ?: throw BadRequest("distance is not a number")
        if (net.parseNodeString(nodes) == null && coordinates(nodes) == null) throw BadRequest("nodes is neither a node route nor coordinates")
        var code: String
        do code = randomCode(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") while (shared.any { it.code == code })
        val s = SharedRoute(code, 10001 + shared.size, userId, groupId, nodes, distance, System.currentTimeMillis())
        shared.add(s)
        return json(mapOf("url" to "https://service.example/nl/share/$code", "qr" to "https://service.example/nl/share/qr/$code.png", "routeId" to code))
    }

    /** "[[lat,lon],...]" with at least two points, or null. */
    private fun coordinates(s: String): List<DoubleArray>? = try {
        val a = JsonParser.parseString(s)
        if (!a.isJsonArray || a.asJsonArray.size() < 2) null
        else a.asJsonArray.map { pt -> pt.asJsonArray.let { doubleArrayOf(it[0].asDouble, it[it.size() - 1].asDouble) } }
    } catch (e: Exception) {
        null
    }

    private fun shareQr(code: String): Res {
        val s = shared.firstOrNull { it.code == code } ?: return notFound()
        // a node route's code imports straight into the planner; a free route points at the QR route lookup
        val content = if (net.parseNodeString(s.nodes) != null) s.nodes else "https://tools.routeservice.example/webservices/qr/${s.number}"
        return Res(200, PNG, cached("qr$code") { Media.qr(content) })
    }

    private fun sharePage(code: String): Res {
        val s = shared.firstOrNull { it.code == code } ?: return notFound()
        return Res(200, HTML, ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Gedeelde route $code</title></head><body>" +
            "<h1>Gedeelde route</h1><p>Code: $code</p><p>Afstand: ${"%.2f".format(java.util.Locale.ROOT, s.distance)} km</p>" +
            "<p><img src=\"https://service.example/nl/share/qr/$code.png\" alt=\"QR\"></p></body></html>").toByteArray())
    }

    private fun routeByCode(r: Req): Res {
        key(r)
        val code = need(r, "routecode").trim()
        val s = shared.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: return text("no_route")
        return if (net.parseNodeString(s.nodes) != null) text(s.nodes) else json(QrRoute(coordinates(s.nodes)!!, s.distance))
    }

    private fun qrRoute(r: Req, number: Int): Res {
        key(r)
        Seed.qrRoutes(net)[number]?.let { pts ->
            return json(QrRoute(pts, round3(pts.zipWithNext { a, b -> distanceKm(a[0], a[1], b[0], b[1]) }.sum())))
        }
        val s = shared.firstOrNull { it.number == number } ?: return notFound()
        val pts = net.parseNodeString(s.nodes)?.let { net.routeCoordinates(it) } ?: coordinates(s.nodes) ?: return notFound()
        return json(QrRoute(pts, s.distance))
    }

    private fun zcard(r: Req, rest: String): Res {
        key(r)
        return Seed.zcards[rest.trim().trimEnd('/')]?.let { text(it) } ?: notFound()
    }

    private fun checkin(r: Req): Res {
        key(r)
        val c = parseObject(need(r, "checkin"), "checkin")
        checkinList.add(Checkin(c.double("latitude") ?: throw BadRequest("checkin without latitude"),
            c.double("longitude") ?: throw BadRequest("checkin without longitude"),
            c.str("app") ?: "", c.str("platform") ?: "", c.str("ip") ?: "", System.currentTimeMillis()))
        return text("ok")
    }

    /** Turn-by-turn segments over the posted points; a new segment starts where the way turns 25 degrees or more. */
    private fun directions(r: Req): Res {
        val arr = parseArray(need(r, "routepoints"), "routepoints") ?: throw BadRequest("routepoints is null")
        val pts = ArrayList<DoubleArray>()
        for (e in arr) {
            val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: throw BadRequest("routepoint is not an object")
            val p = doubleArrayOf(o.double("latitude") ?: throw BadRequest("routepoint without latitude"),
                o.double("longitude") ?: throw BadRequest("routepoint without longitude"))
            if (pts.isEmpty() || distanceKm(pts.last()[0], pts.last()[1], p[0], p[1]) > 0.0005) pts.add(p)
        }
        val out = ArrayList<Map<String, Any>>()
        if (pts.size < 2) return json(out)
        class Seg(val start: DoubleArray, var end: DoubleArray, val bearing: Double, var distance: Double, val direction: String)
        val segs = ArrayList<Seg>()
        var prevBearing = 0.0
        for ((a, b) in pts.zipWithNext()) {
            val bearing = bearingDeg(a[0], a[1], b[0], b[1])
            val d = distanceKm(a[0], a[1], b[0], b[1])
            val turn = ((bearing - prevBearing + 540) % 360) - 180
            if (segs.isNotEmpty() && abs(turn) < 25) {
                segs.last().end = b
                segs.last().distance += d
            } else {
                val dir = when {
                    segs.isEmpty() -> "start"
                    abs(turn) < 60 -> if (turn > 0) "slight_right" else "slight_left"
                    abs(turn) < 135 -> if (turn > 0) "right" else "left"
                    else -> if (turn > 0) "sharp_right" else "sharp_left"
                }
                segs.add(Seg(a, b, bearing, d, dir))
            }
            prevBearing = bearing
        }
        val compass = listOf("noord", "noordoost", "oost", "zuidoost", "zuid", "zuidwest", "west", "noordwest")
        segs.forEachIndexed { i, s ->
            val metres = Math.round(s.distance * 1000)
            val what = when (s.direction) {
                "start" -> "Vertrek richting ${compass[((s.bearing + 22.5) / 45).toInt() % 8]}"
                "slight_right" -> "Houd rechts aan"
                "slight_left" -> "Houd links aan"
                "right" -> "Sla rechtsaf"
                "left" -> "Sla linksaf"
                "sharp_right" -> "Sla scherp rechtsaf"
                else -> "Sla scherp linksaf"
            }
            out.add(segment(i + 1, s.start, s.end, s.direction, round3(s.distance), s.bearing, "$what en volg de weg $metres m", i))
        }
        val last = pts.last()
        out.add(segment(segs.size + 1, last, last, "arrive", 0.0, segs.last().bearing, "Je bent aangekomen", segs.size))
        return json(out)
    }

    private fun segment(id: Int, a: DoubleArray, b: DoubleArray, direction: String, distance: Double, bearing: Double,
                        instruction: String, order: Int) = mapOf<String, Any>(
        "id" to id, "startLatitude" to a[0], "startLongitude" to a[1], "endLatitude" to b[0], "endLongitude" to b[1],
        "direction" to direction, "distance" to distance, "bearing" to Math.round(bearing * 10) / 10.0,
        "instruction" to instruction, "order" to order.toDouble())

    private fun elevationToken(r: Req): Res {
        key(r)
        val pts = coordinates(need(r, "serializedCoordinates")) ?: throw BadRequest("serializedCoordinates needs at least two [lat,lon] points")
        val token = randomCode(24, "0123456789abcdef")
        elevations[token] = pts
        return text(token)
    }

    private fun suggested(r: Req): Res {
        key(r)
        return json(Seed.suggested(net).map { s ->
            val nodeIds = s.nodes
            val pts = nodeIds?.let { net.routeCoordinates(it) } ?: s.freePath!!
            val tracks = nodeIds?.let { net.routeTracks(it) }
            val distance = nodeIds?.let { net.routeDistance(it) } ?: pts.zipWithNext { a, b -> distanceKm(a[0], a[1], b[0], b[1]) }.sum()
            val base = "https://cdn.example/suggested/${s.id}"
            mapOf(
                "id" to s.id, "nameNl" to s.nameNl, "nameEn" to s.nameEn, "nameFr" to s.nameFr, "nameDe" to s.nameDe,
                "totalDistance" to round3(distance), "startLatitude" to pts[0][0], "startLongitude" to pts[0][1],
                "street" to s.street, "nr" to s.nr, "postalCode" to s.postalCode, "place" to s.place,
                "descriptionNl" to "<p>${s.nameNl}: een <b>${s.kind}</b> van ${"%.1f".format(java.util.Locale.ROOT, distance)} km vanuit ${s.place}.</p>",
                "descriptionEn" to "<p>${s.nameEn}: a walk of ${"%.1f".format(java.util.Locale.ROOT, distance)} km from ${s.place}.</p>",
                "descriptionFr" to "<p>${s.nameFr}: une promenade de ${"%.1f".format(java.util.Locale.ROOT, distance)} km depuis ${s.place}.</p>",
                "descriptionDe" to "<p>${s.nameDe}: eine Wanderung von ${"%.1f".format(java.util.Locale.ROOT, distance)} km ab ${s.place}.</p>",
                "gpx" to "$base/route.gpx", "fetchCode" to (nodeIds?.joinToString("-") ?: ""),
                "nodes" to (nodeIds ?: emptyList()).map { id -> net.node(id)!!.let { mapOf("id" to it.id, "label" to it.label, "region" to it.net) } },
                "images" to (1..s.images).map { n ->
                    mapOf("url" to "$base/$n.jpg", "copyrightNl" to "Toerisme Averbode", "titleNl" to "${s.nameNl} $n",
                        "copyrightEn" to "Toerisme Averbode", "titleEn" to "${s.nameEn} $n", "copyrightFr" to "Toerisme Averbode",
                        "titleFr" to "${s.nameFr} $n", "copyrightDe" to "Toerisme Averbode", "titleDe" to "${s.nameDe} $n")
                },
                "pathGpx" to "$base/route.gpx", "lastUpdate" to 1704067200000L + s.id, "kind" to s.kind,
                "terrainTracks" to (tracks ?: emptyList()).map { (t, tp) ->
                    mapOf("id" to t.id, "distance" to round3(t.distance), "terrain" to (if (t.id % 3 == 0) "verhard" else "onverhard"),
                        "coordinates" to tp.map { listOf(it[0], it[1]) })
                },
                "verified" to 1, "path" to pts)
        })
    }

    private fun suggestedImage(p: String): Res {
        val parts = p.split("/")
        val s = Seed.suggested(net).firstOrNull { it.id == parts[2].toInt() } ?: return notFound()
        return if (parts[3].removeSuffix(".jpg").toInt() in 1..s.images) jpg(p) else notFound()
    }

    private fun suggestedGpx(id: Int): Res {
        val s = Seed.suggested(net).firstOrNull { it.id == id } ?: return notFound()
        val pts = s.nodes?.let { net.routeCoordinates(it) } ?: s.freePath!!
        return Res(200, "application/gpx+xml", Media.gpx(s.nameNl, pts).toByteArray())
    }

    // ------------------------------------------------------------------ sync

    private fun sync(r: Req): Res {
        key(r)
        val a = identify(r)
        val calcScore = optInt(r, "calcScore", 0)
        val scoreFor = optInt(r, "scoreForChallengeId", 0)
        val showName = optInt(r, "showNameInRanking", -1)
        val needPoi = optInt(r, "needPoiSynced", 0)
        optInt(r, "needsSync", 0)
        r.params["localsavedroutes"]?.let { parseArray(it, "localsavedroutes") }?.forEach { e ->
            val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: throw BadRequest("a saved route is not an object")
            mergeRoute(a.id, o)
        }
        r.params["challengeSessions"]?.let { storeSessions(a.id, it) }
        r.params["visitedtracks"]?.let { parseArray(it, "visitedtracks") }?.forEach { e ->
            val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: throw BadRequest("a visited track is not an object")
            val trackId = o.int("trackid") ?: return@forEach
            val mine = visits.getOrPut(a.id) { LinkedHashMap() }
            val date = o.long("date_in_milliseconds") ?: 0L
            if (o.int("deleted") == 1) {
                if ((mine[trackId]?.date ?: Long.MIN_VALUE) <= date || date == 0L) mine.remove(trackId)
            } else if ((mine[trackId]?.date ?: Long.MIN_VALUE) <= date) {
                val t = net.tracks.firstOrNull { it.id == trackId }
                mine[trackId] = Visit(trackId, t?.handle?.get(0) ?: o.double("latitude") ?: 0.0,
                    t?.handle?.get(1) ?: o.double("longitude") ?: 0.0, date, o.str("mode"))
            }
        }
        val result = JsonObject()
        result.add("localsavedroutes", gson.toJsonTree(routes[a.id]?.values?.filter { it.deleted == 0 } ?: emptyList<SavedRoute>()))
        result.add("user", gson.toJsonTree(a))
        if (needPoi == 1) {
            result.add("poigroups", gson.toJsonTree(Seed.poiGroups(pois)))
        }
        result.add("localChallenges", gson.toJsonTree(Seed.groups.map { groupSummary(a, it) }))
        result.add("challenges", gson.toJsonTree(Seed.groups.map { groupJson(a, it) }))
        result.add("visitedTracks", gson.toJsonTree((visits[a.id]?.values ?: emptyList<Visit>()).map { v ->
            mapOf("id" to v.trackId + 200, "trackid" to v.trackId, "latitude" to v.lat, "longitude" to v.lon, "visited" to 1,
                "date_in_milliseconds" to v.date, "synced" to 1, "app_userid" to a.id, "mode" to (v.mode ?: "m"), "app" to "wk", "deleted" to 0)
        }))
        if (calcScore == 1) {
            val challenge = Seed.groups.flatMap { it.challenges }.firstOrNull { it.id == scoreFor }
            val mine = progress[a.id] ?: emptyMap<Int, Progress>()
            val score = challenge?.items?.sumOf { mine[it.id]?.pointsScored ?: 0 } ?: 0
            val before = scores[a.id to scoreFor]
            scores[a.id to scoreFor] = Score(score, if (showName == -1) before?.showName ?: false else showName == 1)
            val rank = 1 + scores.count { (k, v) -> k.second == scoreFor && k.first != a.id && v.score > score }
            result.add("lastCalculatedScore", gson.toJsonTree(mapOf("calculatedScore" to score, "calculatedRank" to rank, "challengeId" to scoreFor)))
        }
        return Res(200, JSON, gson.toJson(result).toByteArray())
    }

    /** Inserts a route the server does not know (by controlcode); a newer copy updates name, description and deleted. */
    private fun mergeRoute(userId: Int, o: JsonObject) {
        val code = o.str("controlcode")?.takeIf { it.isNotBlank() } ?: return
        val mine = routes.getOrPut(userId) { LinkedHashMap() }
        val stamp = o.long("timestamp") ?: 0L
        val known = mine[code]
        if (known == null) {
            mine[code] = SavedRoute(userId, code, o.str("name"), o.double("distance") ?: 0.0, o.double("latitude") ?: 0.0,
                o.double("longitude") ?: 0.0, o.str("fetchcode"), o.int("routesource") ?: 1, o.str("description"),
                o.str("node_coords"), o.long("date_in_milliseconds") ?: stamp, stamp, if (o.int("deleted") == 1) 1 else 0)
        } else if (stamp >= known.timestamp && known.deleted == 0) {
            known.name = o.str("name") ?: known.name
            known.description = o.str("description") ?: known.description
            known.deleted = if (o.int("deleted") == 1) 1 else 0
            known.timestamp = stamp
        }
    }

    // ------------------------------------------------------------------ challenges

    private fun challengeGroup(r: Req, groupId: Int): Res {
        key(r)
        val code = need(r, "code").trim()
        val userId = needInt(r, "userid")
        val a = accounts.firstOrNull { it.id == userId } ?: throw BadRequest("no such user")
        val g = group(groupId) ?: return text("noGroups")
        val mine = owned.getOrPut(a.id) { HashSet() }
        when (code) {
            "check" -> return text(if (groupId in mine) "alreadyBought" else "OK")
            // a Play purchase token cannot be verified here, so nothing is granted for it
            "new" -> return text("purchaseNotVerified")
            "update" -> if (groupId !in mine) return text("noValidCode")
            else -> {
                val v = Seed.vouchers.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: return text("noValidCode")
                if (v.groupId != groupId) return text("noMatch")
                if (v.validFromOffsetDays > 0) return text("tooEarly")
                val usedBy = voucherUsers[v.code]
                if (v.singleUse && usedBy != null && usedBy != a.id) return text("wrongUser")
                if (v.singleUse) voucherUsers[v.code] = a.id
                mine.add(groupId)
            }
        }
        r.params["challengeSessions"]?.let { storeSessions(a.id, it) }
        return json(groupJson(a, g))
    }

    /** Stores a user's uploaded progress ([ChallengeSession] JSON) for items of the catalogue; a newer result replaces an older one. */
    private fun storeSessions(userId: Int, s: String) {
        val items = Seed.groups.flatMap { g -> g.challenges.flatMap { c -> c.items.map { it.id to c.id } } }.toMap()
        val mine = progress.getOrPut(userId) { HashMap() }
        parseArray(s, "challengeSessions")?.forEach { se ->
            val session = se.takeIf { it.isJsonObject }?.asJsonObject ?: throw BadRequest("a session is not an object")
            val challengeId = session.int("challengeId")
            session.get("items")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { ie ->
                val i = ie.takeIf { it.isJsonObject }?.asJsonObject ?: throw BadRequest("a session item is not an object")
                val itemId = i.int("challengeItemId") ?: return@forEach
                if (items[itemId] == null || (challengeId != null && items[itemId] != challengeId)) return@forEach
                val stamp = i.long("challengeCompletedTimeStamp") ?: 0L
                if ((mine[itemId]?.timestamp ?: Long.MIN_VALUE) <= stamp) {
                    mine[itemId] = Progress(i.int("pointsScored") ?: 0, stamp, i.int("secsToComplete") ?: 0, i.int("completed") ?: 0)
                }
            }
        }
    }

    private fun challengeRoute(c: Seed.ChallengeSeed): Pair<String, List<DoubleArray>> =
        if (c.route != null) c.route.joinToString("-") to net.routeCoordinates(c.route)!!
        else net.routeCoordinates(c.freeRoute!!)!!.let { pts -> gson.toJson(pts) to pts }

    /** The ChallengeGroup JSON for a user: active when owned, with the user's progress per item. */
    private fun groupJson(a: Account, g: Seed.GroupSeed): Map<String, Any> {
        val mine = progress[a.id] ?: emptyMap<Int, Progress>()
        return mapOf("id" to g.id, "nameNl" to g.nameNl, "nameFr" to g.nameNl, "nameDe" to g.nameNl, "nameEn" to g.nameEn,
            "descNl" to g.descNl, "descFr" to g.descNl, "descDe" to g.descNl, "descEn" to g.descNl,
            "userId" to a.id, "active" to (if (g.id in (owned[a.id] ?: emptySet<Int>())) 1 else 0), "price" to g.price,
            "version" to g.version, "customIcons" to g.customIcons,
            "challenges" to g.challenges.mapIndexed { ci, c ->
                val (routedata, pts) = challengeRoute(c)
                mapOf("id" to c.id, "nameNl" to c.name, "nameFr" to c.name, "nameDe" to c.name, "nameEn" to c.name,
                    "descNl" to c.desc, "descFr" to c.desc, "descDe" to c.desc, "descEn" to c.desc, "startPoint" to c.startPoint,
                    "latitude" to pts[0][0], "longitude" to pts[0][1],
                    "distance" to round3(pts.zipWithNext { p, q -> distanceKm(p[0], p[1], q[0], q[1]) }.sum()),
                    "routedata" to routedata, "groupId" to g.id, "added" to 1704067200000L, "edited" to 1704067200000L,
                    "completed" to (if (scores.containsKey(a.id to c.id)) 1 else 0), "rank" to ci + 1, "place" to c.place,
                    "data1" to c.data1, "data2" to c.data2,
                    "items" to c.items.mapIndexed { ii, it ->
                        val n = net.node(it.atNode)!!
                        val done = mine[it.id]
                        val item = linkedMapOf<String, Any>("id" to it.id, "typeId" to it.typeId, "challengeId" to c.id,
                            "questionNl" to it.question, "questionFr" to it.question, "questionDe" to it.question, "questionEn" to it.question,
                            "latitude" to round6(n.lat + 0.0002), "longitude" to round6(n.lon + 0.0002))
                        it.answers.forEachIndexed { k, ans -> item["answer${k + 1}"] = ans }
                        item.putAll(mapOf("timeInSecs" to 120, "points" to it.points, "rank" to ii + 1,
                            "type" to mapOf("id" to it.typeId, "nameNl" to Seed.itemTypeNames[it.typeId]!!),
                            "pointsScored" to (done?.pointsScored ?: 0), "challengeCompletedTimeStamp" to (done?.timestamp ?: 0L),
                            "secsToComplete" to (done?.secs ?: 0), "completed" to (done?.completed ?: 0)))
                        item
                    })
            })
    }

    /** The ChallengeGroupApp JSON (list row) of a group for a user. */
    private fun groupSummary(a: Account, g: Seed.GroupSeed) = mapOf("id" to g.id, "name" to g.nameNl, "desc" to g.descNl,
        "numberRoutes" to g.challenges.size, "numberChallenges" to g.challenges.sumOf { it.items.size }, "userid" to a.id,
        "added" to 1704067200000L, "active" to (if (g.id in (owned[a.id] ?: emptySet<Int>())) 1 else 0), "version" to g.version,
        "price" to g.price, "places" to g.challenges.map { it.place }.distinct().joinToString(", "), "customIcons" to g.customIcons)

    private fun groupImage(m: MatchResult): Res {
        val g = group(m.groupValues[1].toInt()) ?: return notFound()
        val file = m.groupValues[2]
        return when {
            file == "cover.png" -> png("cover${g.id}")
            file == "theme.jpg" -> jpg("theme${g.id}")
            g.challenges.any { it.id.toString() == m.groupValues[3] } -> jpg("theme_challenge${m.groupValues[3]}")
            else -> notFound()
        }
    }

    companion object {
        private const val KEY = "SECURITY_KEY_PLACEHOLDER"
        private const val TEXT = "text/plain; charset=utf-8"
        private const val JSON = "application/json; charset=utf-8"
        private const val HTML = "text/html; charset=utf-8"
        private const val PNG = "image/png"
        private const val JPEG = "image/jpeg"
        private val EMAIL = Regex("[a-z0-9._%+\\-]+@[a-z0-9.\\-]+\\.[a-z]{2,}")

        private fun round3(v: Double) = Math.round(v * 1000) / 1000.0

        private fun sha512(s: String) = MessageDigest.getInstance("SHA-512").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /** The password hash the app sends: sha512("wk2020+" + sha512(password)), lowercase hex. */
        private fun doubleHash(password: String) = sha512("wk2020+" + sha512(password))
    }
}
