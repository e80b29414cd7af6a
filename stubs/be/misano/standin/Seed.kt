// Stand-in for the app's backend: the seed data its server starts from (route network, places, POIs, catalogues).
package be.misano.standin

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Haversine distance in km with the earth radius the app uses (6376.5 km). */
internal fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = (lat2 - lat1) * PI / 180
    val dLon = (lon2 - lon1) * PI / 180
    val a = sin(dLat / 2).pow(2) + cos(lat1 * PI / 180) * cos(lat2 * PI / 180) * sin(dLon / 2).pow(2)
    return 2 * atan2(sqrt(a), sqrt(1 - a)) * 6376.5
}

/** Initial bearing in degrees (0..360) from the first point to the second. */
internal fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val f1 = lat1 * PI / 180
    val f2 = lat2 * PI / 180
    val dl = (lon2 - lon1) * PI / 180
    val y = sin(dl) * cos(f2)
    val x = cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl)
    return (atan2(y, x) * 180 / PI + 360) % 360
}

internal fun round6(v: Double) = Math.round(v * 1e6) / 1e6

internal class NetNode(val id: Int, val label: String, val lat: Double, val lon: Double, val net: String, val signed: Int)

/** A track between two nodes; points run from node a to node b, latitude first. */
internal class NetTrack(val id: Int, val a: Int, val b: Int, val points: List<DoubleArray>) {
    val distance: Double = points.zipWithNext { p, q -> distanceKm(p[0], p[1], q[0], q[1]) }.sum()
    /** The "lat lon, lat lon, ..." text the app reads from tracks column 2. */
    val coordinateText: String get() = points.joinToString(", ") { "${it[0]} ${it[1]}" }
    /** One handle per track, halfway along its middle piece. */
    val handle: DoubleArray get() = doubleArrayOf(round6((points[1][0] + points[2][0]) / 2), round6((points[1][1] + points[2][1]) / 2))
    val handleId: Int get() = id + 200
}

internal class Locality(val id: Int, val mainId: Int, val name: String, val postcode: String, val lat: Double, val lon: Double)

/** The route network: 20 nodes (ids 101-120) on a 4 x 5 grid around Averbode, joined by 30 tracks (ids 201-230). */
internal class Network {
    val version = "nodemapp_1"
    val nodes: List<NetNode>
    val tracks: List<NetTrack>

    init {
        val labels = listOf("12", "27", "35", "41", "58", "63", "70", "84", "91", "16",
            "22", "39", "47", "53", "68", "74", "85", "96", "30", "45")
        nodes = (0 until 20).map { i ->
            val id = 101 + i
            val r = i / 5
            val c = i % 5
            val lat = 51.042 - r * 0.006 + (((id * 37) % 11) - 5) * 0.00023
            val lon = 4.962 + c * 0.009 + (((id * 53) % 13) - 6) * 0.00031
            // node 114 is unsigned (a "virtual" node), node 103 is confirmed (2)
            val signed = when (id) { 114 -> 0; 103 -> 2; else -> 1 }
            NetNode(id, labels[i], round6(lat), round6(lon), "averbode", signed)
        }
        val pairs = ArrayList<Pair<Int, Int>>()
        for (r in 0 until 4) for (c in 0 until 4) pairs.add(101 + r * 5 + c to 102 + r * 5 + c)
        for (r in 0 until 3) for (c in 0 until 5) pairs.add(101 + r * 5 + c to 106 + r * 5 + c)
        pairs.remove(112 to 113)
        pairs.remove(115 to 120)
        pairs.add(105 to 109)
        tracks = pairs.mapIndexed { i, (a, b) -> makeTrack(201 + i, node(a)!!, node(b)!!) }
    }

    private fun makeTrack(id: Int, a: NetNode, b: NetNode): NetTrack {
        val dLat = b.lat - a.lat
        val dLon = b.lon - a.lon
        val len = sqrt(dLat * dLat + dLon * dLon)
        val pLat = -dLon / len
        val pLon = dLat / len
        val off1 = 0.0006 * (if (id % 2 == 0) 1 else -1)
        val off2 = -0.0004 * (if (id % 3 == 0) 1 else -1)
        val p1 = doubleArrayOf(round6(a.lat + dLat / 3 + pLat * off1), round6(a.lon + dLon / 3 + pLon * off1))
        val p2 = doubleArrayOf(round6(a.lat + 2 * dLat / 3 + pLat * off2), round6(a.lon + 2 * dLon / 3 + pLon * off2))
        val points = arrayListOf(doubleArrayOf(a.lat, a.lon), p1, p2, doubleArrayOf(b.lat, b.lon))
        // keep each inner point apart in latitude and in longitude from the points beside it
        for (k in 1..2) {
            while (points[k][0] == points[k - 1][0] || points[k][0] == points[k + 1][0]) points[k][0] = round6(points[k][0] + 0.000011)
            while (points[k][1] == points[k - 1][1] || points[k][1] == points[k + 1][1]) points[k][1] = round6(points[k][1] + 0.000013)
        }
        return NetTrack(id, a.id, b.id, points)
    }

    fun node(id: Int): NetNode? = nodes.firstOrNull { it.id == id }

    /** Tracks of the shortest way from one node to another (Dijkstra over track distances), or null. */
    fun shortestTracks(from: Int, to: Int): List<NetTrack>? {
        if (node(from) == null || node(to) == null) return null
        val dist = HashMap<Int, Double>().apply { put(from, 0.0) }
        val via = HashMap<Int, NetTrack>()
        val open = HashSet<Int>().apply { add(from) }
        val done = HashSet<Int>()
        while (open.isNotEmpty()) {
            val cur = open.minByOrNull { dist[it]!! }!!
            open.remove(cur)
            if (cur == to) break
            done.add(cur)
            for (t in tracks.filter { it.a == cur || it.b == cur }) {
                val next = if (t.a == cur) t.b else t.a
                if (next in done) continue
                val d = dist[cur]!! + t.distance
                if (d < (dist[next] ?: Double.MAX_VALUE)) { dist[next] = d; via[next] = t; open.add(next) }
            }
        }
        if (from != to && via[to] == null) return null
        val result = ArrayList<NetTrack>()
        var cur = to
        while (cur != from) {
            val t = via[cur]!!
            result.add(0, t)
            cur = if (t.a == cur) t.b else t.a
        }
        return result
    }

    /** Node ids of a fetch code "101-102-107", or null when it is not one. */
    fun parseNodeString(s: String): List<Int>? {
        val parts = s.trim().split("-")
        if (parts.size < 2) return null
        val ids = parts.map { it.trim().toIntOrNull() ?: return null }
        return if (ids.all { node(it) != null }) ids else null
    }

    /** The tracks a node route runs over, in order, each with its points oriented along the route. */
    fun routeTracks(nodeIds: List<Int>): List<Pair<NetTrack, List<DoubleArray>>>? {
        val out = ArrayList<Pair<NetTrack, List<DoubleArray>>>()
        for ((from, to) in nodeIds.zipWithNext()) {
            var at = from
            for (t in shortestTracks(from, to) ?: return null) {
                out.add(t to (if (t.a == at) t.points else t.points.reversed()))
                at = if (t.a == at) t.b else t.a
            }
        }
        return out
    }

    /** The coordinates of a node route, joints once. */
    fun routeCoordinates(nodeIds: List<Int>): List<DoubleArray>? {
        val out = ArrayList<DoubleArray>()
        for ((_, pts) in routeTracks(nodeIds) ?: return null) for (p in pts) {
            if (out.isEmpty() || out.last()[0] != p[0] || out.last()[1] != p[1]) out.add(p)
        }
        return out
    }

    fun routeDistance(nodeIds: List<Int>): Double? = routeTracks(nodeIds)?.sumOf { it.first.distance }

    val localities = listOf(
        Locality(1, 1, "Scherpenheuvel-Zichem", "3270", 50.9803, 4.9781),
        Locality(2, 1, "Averbode", "3271", 51.0325, 4.9808),
        Locality(3, 1, "Zichem", "3271", 51.0017, 4.9883),
        Locality(4, 1, "Testelt", "3272", 51.0095, 4.9575),
        Locality(5, 1, "Messelbroek", "3272", 50.9923, 4.9336),
        Locality(6, 6, "Herselt", "2230", 51.0515, 4.8826),
        Locality(7, 6, "Ramsel", "2230", 51.0392, 4.8349),
        Locality(8, 8, "Westerlo", "2260", 51.0897, 4.9158),
        Locality(9, 9, "Laakdal", "2431", 51.0820, 5.0040),
        Locality(10, 9, "Veerle", "2431", 51.0740, 4.9880))
}

/** A seed point of interest; the field names are the app's Poi JSON names. */
internal class SeedPoi(val id: Int, val name: String, val desc: String, val website: String, val poitype: String,
                       val poigroup: String, val lat: Double, val lon: Double, val image_url: String, val type_id: Int,
                       val group_order: Int, val place: String, val street: String, val housenumber: String, val postal_code: String)

internal class PoiTypeJson(val id: Int, val name: String, val pois: List<SeedPoi>)
internal class PoiGroupJson(val id: Int, val name: String, val ranking: Int, val dataset: Int, val poiTypes: List<PoiTypeJson>, val numberOfPoi: Int)

internal object Seed {
    /** POI types 1 Horeca, 2 Parking, 5 Picknickplaats (no address), 125 Monument (no address); drawables poi_1, poi_2, poi_5, poi_125. */
    fun pois(net: Network): List<SeedPoi> {
        fun at(id: Int, dLat: Double, dLon: Double) = net.node(id)!!.let { doubleArrayOf(round6(it.lat + dLat), round6(it.lon + dLon)) }
        val p1 = at(101, 0.0004, 0.0003); val p2 = at(102, -0.0003, 0.0005); val p3 = at(107, 0.0005, -0.0004)
        val p4 = at(109, -0.0004, 0.0002); val p5 = at(118, 0.0003, 0.0004); val p6 = at(116, -0.0005, -0.0003)
        return listOf(
            SeedPoi(1, "Café De Abdijhoeve", "<p>Gezellig <b>café</b> aan het abdijplein met terras.</p>", "www.abdijhoeve.example",
                "Horeca", "Eten en drinken", p1[0], p1[1], "https://cdn.example/poi/1.jpg", 1, 1, "Averbode", "Abdijstraat", "1", "3271"),
            SeedPoi(2, "Parking Abdijplein", "<p>Gratis parking voor wandelaars.</p>", "", "Parking", "Praktisch",
                p2[0], p2[1], "https://cdn.example/poi/2.jpg", 2, 2, "Averbode", "Abdijplein", "3", "3271"),
            SeedPoi(3, "Picknickplaats Averbodse Heide", "<p>Picknicktafels aan de rand van de heide.</p>", "", "Picknickplaats", "Praktisch",
                p3[0], p3[1], "https://cdn.example/poi/3.jpg", 5, 2, "Averbode", "", "", "3271"),
            SeedPoi(4, "Sint-Jansmolen", "<p>Beschermde <strong>windmolen</strong> uit 1850.</p>", "https://monumenten.example/sint-jansmolen", "Monument", "Erfgoed",
                p4[0], p4[1], "https://cdn.example/poi/4.jpg", 125, 3, "Averbode", "", "", "3271"),
            SeedPoi(5, "Brasserie Demerhof", "<p>Brasserie langs de Demer.</p>", "http://www.demerhof.example", "Horeca", "Eten en drinken",
                p5[0], p5[1], "https://cdn.example/poi/5.jpg", 1, 1, "Zichem", "Demerstraat", "12", "3271"),
            SeedPoi(6, "Parking Station Testelt", "<p>Parking bij het station.</p>", "", "Parking", "Praktisch",
                p6[0], p6[1], "https://cdn.example/poi/6.jpg", 2, 2, "Testelt", "Stationsstraat", "20", "3272"))
    }

    fun poiGroups(pois: List<SeedPoi>): List<PoiGroupJson> = listOf(
        Triple(1, "Eten en drinken", listOf(1 to "Horeca")),
        Triple(2, "Praktisch", listOf(2 to "Parking", 5 to "Picknickplaats")),
        Triple(3, "Erfgoed", listOf(125 to "Monument"))
    ).map { (id, name, types) ->
        PoiGroupJson(id, name, id, 1, types.map { t -> PoiTypeJson(t.first, t.second, pois.filter { it.type_id == t.first }) }, pois.count { p -> p.poigroup == name })
    }

    /** Suggested routes 301-304: [id, names, place/street/nr/postal, fetch code or null (free route), kind]. */
    class SuggestedSeed(val id: Int, val nameNl: String, val nameEn: String, val nameFr: String, val nameDe: String,
                        val street: String, val nr: String, val postalCode: String, val place: String,
                        val nodes: List<Int>?, val freePath: List<DoubleArray>?, val kind: String, val images: Int)

    fun suggested(net: Network): List<SuggestedSeed> = listOf(
        SuggestedSeed(301, "Abdijwandeling", "Abbey walk", "Promenade de l'abbaye", "Abteiwanderung",
            "Abdijstraat", "1", "3271", "Averbode", listOf(101, 102, 103, 108, 107, 106, 101), null, "wandelroute", 2),
        SuggestedSeed(302, "Heidepad Averbode", "Averbode heath path", "Sentier de la lande", "Heidepfad Averbode",
            "Heidestraat", "14", "3271", "Averbode", listOf(106, 107, 112, 111, 106), null, "wandelroute", 1),
        SuggestedSeed(303, "Demervallei Zichem", "Demer valley Zichem", "Vallée du Démer", "Demertal Zichem",
            "Demerstraat", "12", "3271", "Zichem", listOf(113, 114, 119, 118, 113), null, "wandelroute", 2),
        SuggestedSeed(304, "Bossen van Testelt", "Testelt woods", "Bois de Testelt", "Wälder von Testelt",
            "Stationsstraat", "20", "3272", "Testelt", null, net.routeCoordinates(listOf(116, 117, 112, 111, 116)), "boswandeling", 1))

    /** QR "pro" routes looked up by number: 9001 over the network, 9002 a free triangle. */
    fun qrRoutes(net: Network): Map<Int, List<DoubleArray>> = mapOf(
        9001 to net.routeCoordinates(listOf(103, 104, 105, 109, 108, 103))!!,
        9002 to listOf(doubleArrayOf(51.0301, 4.9702), doubleArrayOf(51.0335, 4.9751), doubleArrayOf(51.0289, 4.9794), doubleArrayOf(51.0301, 4.9702)))

    /** Z-cards: code after .../zcard/qr/ -> node route. */
    val zcards = mapOf("AVB01" to "101-106-111-116", "ZCH02" to "113-118-119")

    class Voucher(val code: String, val groupId: Int, val singleUse: Boolean, val validFromOffsetDays: Int)

    /** ABDIJ7/KLAS7 redeem group 7 (ABDIJ7 once), DEMER8 redeems group 8 once, LATER8 is valid only in 30 days. */
    val vouchers = listOf(Voucher("ABDIJ7", 7, true, 0), Voucher("KLAS7", 7, false, 0),
        Voucher("DEMER8", 8, true, 0), Voucher("LATER8", 8, false, 30))

    class ItemSeed(val id: Int, val typeId: Int, val question: String, val answers: List<String>, val atNode: Int, val points: Int)
    class ChallengeSeed(val id: Int, val name: String, val desc: String, val startPoint: String, val route: List<Int>?,
                        val freeRoute: List<Int>?, val place: String, val data1: String, val data2: String, val items: List<ItemSeed>)
    class GroupSeed(val id: Int, val nameNl: String, val nameEn: String, val descNl: String, val price: Double, val version: Int,
                    val customIcons: Int, val challenges: List<ChallengeSeed>)

    val itemTypeNames = mapOf(1 to "Open vraag", 2 to "Meerkeuzevraag", 3 to "Video met vraag", 4 to "Audio met vraag",
        5 to "Zoek de foto", 6 to "Foto met vraag", 7 to "Foto met meerkeuzevraag", 8 to "Video met meerkeuzevraag",
        9 to "Audio met meerkeuzevraag", 10 to "Letter")

    /** Challenge groups 7 (price 4.99, version 3) and 8 (free with a voucher, version 1, custom icons). */
    val groups = listOf(
        GroupSeed(7, "Abdijspeurtocht Averbode", "Averbode abbey quest",
            "<p>Ontdek de abdij van Averbode met <b>twee speurtochten</b>.</p>", 4.99, 3, 0, listOf(
                ChallengeSeed(71, "Rondje rond de abdij", "<p>Een korte lus rond de <b>abdij</b>.</p>", "Abdijplein, Averbode",
                    listOf(101, 102, 107, 106, 101), null, "Averbode",
                    "<p>Proficiat, je kent de abdij nu door en door!</p>", "Abdijkenner", listOf(
                        ItemSeed(711, 10, "Noteer de letter op de poort.", listOf("A"), 102, 5),
                        ItemSeed(712, 10, "Noteer de letter op het bord.", listOf("B"), 107, 5),
                        ItemSeed(713, 1, "Schrijf de verzamelde letters +5555555+ achter elkaar.", listOf("ab"), 106, 20),
                        ItemSeed(714, 2, "In welk jaar werd de abdij gesticht?", listOf("1134(x)", "1250", "1500", "1800"), 101, 15),
                        ItemSeed(715, 3, "(landscape) Bekijk de video. Welke kleur heeft de poort?", listOf("rood"), 102, 15),
                        ItemSeed(716, 4, "Luister naar de klokken. Hoeveel slagen hoor je?", listOf("12(+1)"), 107, 15),
                        ItemSeed(717, 5, "Zoek de plek op deze foto.", listOf("gevonden"), 106, 1))),
                ChallengeSeed(72, "Door de Averbodse bossen", "<p>Een vrije route door de <b>bossen</b>.</p>", "Bosweg, Averbode",
                    null, listOf(108, 109, 110, 115, 114), "Averbode", "none", "none", listOf(
                        ItemSeed(721, 6, "Hoeveel bomen zie je op de foto?", listOf("15(+2)"), 109, 20),
                        ItemSeed(722, 7, "Welke vogel staat op de foto?", listOf("Specht(x)", "Merel", "Uil"), 110, 15),
                        ItemSeed(723, 8, "Bekijk de video. Welk dier zie je?", listOf("Ree(x)", "Vos", "Haas"), 115, 15),
                        ItemSeed(724, 9, "Luister. Welke vogel zingt er?", listOf("Merel(x)", "Koekoek", "Mus", "Kraai"), 114, 15))))),
        GroupSeed(8, "Demerstreek Zichem", "Demer region Zichem",
            "<p>Speel langs de <b>Demer</b> in Zichem.</p>", 0.0, 1, 1, listOf(
                ChallengeSeed(81, "Langs de Demer", "<p>Wandel langs de oevers van de Demer.</p>", "Kerkplein, Zichem",
                    listOf(111, 112, 117, 116, 111), null, "Zichem", "<p>Goed gedaan!</p>", "Demerkenner", listOf(
                        ItemSeed(811, 1, "Hoe heet de rivier?", listOf("demer"), 112, 10),
                        ItemSeed(812, 2, "Hoeveel bruggen tel je?", listOf("1", "2(x)", "3"), 117, 10),
                        ItemSeed(813, 5, "Zoek de plek op deze foto.", listOf("gevonden"), 116, 1))))))
}
