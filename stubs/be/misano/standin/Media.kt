// Stand-in for the app's backend: the files its server generates (network database, images, media, zips, pages).
package be.misano.standin

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.tan

internal object Media {

    /** The route-network SQLite file with the tables and columns the app reads. */
    fun networkDb(net: Network): ByteArray {
        val file = File.createTempFile("standin-network", ".db")
        file.delete()
        try {
            org.sqlite.JDBC().connect("jdbc:sqlite:" + file.absolutePath, Properties())!!.use { c ->
                c.autoCommit = false
                c.createStatement().use { s ->
                    s.executeUpdate("CREATE TABLE nodes (_id INTEGER PRIMARY KEY, lat REAL, lon REAL, label TEXT, net TEXT, signed INTEGER)")
                    s.executeUpdate("CREATE TABLE tracks (_id INTEGER PRIMARY KEY, net TEXT, coordinates TEXT, distance REAL)")
                    s.executeUpdate("CREATE TABLE mappings (_id INTEGER PRIMARY KEY, ouder INTEGER, buur INTEGER, track INTEGER)")
                    s.executeUpdate("CREATE TABLE track_handles (_id INTEGER PRIMARY KEY, lat REAL, lon REAL, track INTEGER)")
                    s.executeUpdate("CREATE TABLE localities (_id INTEGER PRIMARY KEY, hoofdgemeente_id INTEGER, naam TEXT, postcode TEXT, lat REAL, lon REAL)")
                }
                c.prepareStatement("INSERT INTO nodes VALUES (?,?,?,?,?,?)").use { p ->
                    for (n in net.nodes) {
                        p.setInt(1, n.id); p.setDouble(2, n.lat); p.setDouble(3, n.lon); p.setString(4, n.label)
                        p.setString(5, n.net); p.setInt(6, n.signed); p.executeUpdate()
                    }
                }
                c.prepareStatement("INSERT INTO tracks VALUES (?,?,?,?)").use { p ->
                    for (t in net.tracks) {
                        p.setInt(1, t.id); p.setString(2, "averbode"); p.setString(3, t.coordinateText); p.setDouble(4, t.distance)
                        p.executeUpdate()
                    }
                }
                c.prepareStatement("INSERT INTO mappings (ouder, buur, track) VALUES (?,?,?)").use { p ->
                    for (t in net.tracks) for ((from, to) in listOf(t.a to t.b, t.b to t.a)) {
                        p.setInt(1, from); p.setInt(2, to); p.setInt(3, t.id); p.executeUpdate()
                    }
                }
                c.prepareStatement("INSERT INTO track_handles VALUES (?,?,?,?)").use { p ->
                    for (t in net.tracks) {
                        p.setInt(1, t.handleId); p.setDouble(2, t.handle[0]); p.setDouble(3, t.handle[1]); p.setInt(4, t.id)
                        p.executeUpdate()
                    }
                }
                c.prepareStatement("INSERT INTO localities VALUES (?,?,?,?,?,?)").use { p ->
                    for (l in net.localities) {
                        p.setInt(1, l.id); p.setInt(2, l.mainId); p.setString(3, l.name); p.setString(4, l.postcode)
                        p.setDouble(5, l.lat); p.setDouble(6, l.lon); p.executeUpdate()
                    }
                }
                c.commit()
            }
            return file.readBytes()
        } finally {
            file.delete()
        }
    }

    private fun colour(key: String): Color {
        val h = key.hashCode()
        return Color.getHSBColor(((h ushr 8) % 360) / 360f, 0.45f, 0.85f)
    }

    private fun encode(img: BufferedImage, format: String): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()

    /** A plain picture: a colour taken from key, with a lighter band, as PNG or JPEG. */
    fun picture(key: String, format: String, width: Int = 320, height: Int = 200): ByteArray {
        val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val base = colour(key)
        g.color = base
        g.fillRect(0, 0, width, height)
        g.color = base.brighter()
        g.fillRect(0, height * 2 / 3, width, height / 3)
        g.dispose()
        return encode(img, format)
    }

    /** A QR code image of text. */
    fun qr(text: String): ByteArray {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m.get(x, y)) 0x000000 else 0xFFFFFF)
        return encode(img, "png")
    }

    /** A 256 x 256 static map around lat/lon at a web-mercator zoom, drawing the network's tracks and nodes. */
    fun staticMap(net: Network, lat: Double, lon: Double, zoom: Int): ByteArray {
        val size = 256
        val scale = 256.0 * (1 shl zoom.coerceIn(0, 20))
        fun x(lo: Double) = (lo + 180) / 360 * scale
        fun y(la: Double) = (1 - ln(tan(la * PI / 180) + 1 / cos(la * PI / 180)) / PI) / 2 * scale
        val cx = x(lon) - size / 2
        val cy = y(lat) - size / 2
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(0xE8F0DC)
        g.fillRect(0, 0, size, size)
        g.color = Color(0xC0392B)
        g.stroke = BasicStroke(3f)
        for (t in net.tracks) for ((p, q) in t.points.zipWithNext()) {
            g.drawLine((x(p[1]) - cx).toInt(), (y(p[0]) - cy).toInt(), (x(q[1]) - cx).toInt(), (y(q[0]) - cy).toInt())
        }
        g.color = Color(0x1E5631)
        for (n in net.nodes) g.fillOval((x(n.lon) - cx).toInt() - 5, (y(n.lat) - cy).toInt() - 5, 10, 10)
        g.dispose()
        return encode(img, "png")
    }

    /** About a second of silent MPEG-1 Layer III (128 kbit/s, 44.1 kHz): 38 frames of 417 bytes. */
    fun mp3(): ByteArray {
        val frame = ByteArray(417)
        frame[0] = 0xFF.toByte(); frame[1] = 0xFB.toByte(); frame[2] = 0x90.toByte(); frame[3] = 0x64.toByte()
        val out = ByteArrayOutputStream()
        repeat(38) { out.write(frame) }
        return out.toByteArray()
    }

    /** A minimal ISO base media (mp4) file: ftyp and a movie header of one second, no tracks. */
    fun mp4(): ByteArray {
        fun box(type: String, body: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            val n = body.size + 8
            out.write(byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
            out.write(type.toByteArray(Charsets.US_ASCII))
            out.write(body)
            return out.toByteArray()
        }
        fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
        val ftyp = box("ftyp", "isom".toByteArray() + int(512) + "isomiso2mp41".toByteArray())
        val mvhd = ByteArrayOutputStream().apply {
            write(int(0))                   // version 0, flags
            write(int(0)); write(int(0))    // creation, modification time
            write(int(1000)); write(int(1000)) // timescale, duration (1 s)
            write(int(0x00010000))          // rate 1.0
            write(byteArrayOf(1, 0)); write(ByteArray(10)) // volume 1.0, reserved
            for (v in intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000)) write(int(v)) // unity matrix
            write(ByteArray(24))            // pre-defined
            write(int(2))                   // next track id
        }.toByteArray()
        return ftyp + box("moov", box("mvhd", mvhd))
    }

    /** The media zip of a challenge group: the files the app opens from the group folder. */
    fun challengeZip(group: Seed.GroupSeed): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            fun put(name: String, bytes: ByteArray) { z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() }
            put("cover.png", picture("cover${group.id}", "png"))
            put("theme.jpg", picture("theme${group.id}", "jpg"))
            put("version.txt", group.version.toString().toByteArray())
            if (group.customIcons != 0) for (i in 1..3) put("challenge_icon_$i.png", picture("icon${group.id}_$i", "png", 64, 64))
            for (c in group.challenges) {
                put("theme_challenge_${c.id}.jpg", picture("theme_challenge${c.id}", "jpg"))
                for (item in c.items) when (item.typeId) {
                    5, 6, 7 -> put("challenge_item_${item.id}.jpg", picture("item${item.id}", "jpg"))
                    4, 9 -> put("challenge_item_${item.id}.mp3", mp3())
                    3, 8 -> put("challenge_item_${item.id}.mp4", mp4())
                }
            }
        }
        return out.toByteArray()
    }

    /** A modelled relief in metres (there is no height model here): smooth hills of some 20 m over the area. */
    fun elevation(lat: Double, lon: Double): Double =
        32 + 9 * sin((lat - 51.0) * 420) + 6 * cos((lon - 4.95) * 310) + 3 * sin((lat + lon) * 900)

    /** The elevation page: the profile of the coordinates as an SVG line in the given colour. */
    fun elevationPage(coordinates: List<DoubleArray>, colour: String): String {
        val dist = ArrayList<Double>().apply { add(0.0) }
        for ((p, q) in coordinates.zipWithNext()) dist.add(dist.last() + distanceKm(p[0], p[1], q[0], q[1]))
        val heights = coordinates.map { elevation(it[0], it[1]) }
        val min = heights.minOrNull() ?: 0.0
        val max = heights.maxOrNull() ?: 0.0
        val total = dist.last().takeIf { it > 0 } ?: 1.0
        val span = (max - min).takeIf { it > 0 } ?: 1.0
        val points = heights.indices.joinToString(" ") {
            "%.1f,%.1f".format(java.util.Locale.ROOT, 10 + dist[it] / total * 580, 190 - (heights[it] - min) / span * 170)
        }
        val up = heights.zipWithNext { a, b -> maxOf(0.0, b - a) }.sum()
        val down = heights.zipWithNext { a, b -> maxOf(0.0, a - b) }.sum()
        val c = if (colour.matches(Regex("[0-9a-fA-F]{6}"))) colour else "174a70"
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Hoogteprofiel</title></head><body>" +
            "<h1>Hoogteprofiel</h1><svg id=\"profile\" width=\"600\" height=\"200\" viewBox=\"0 0 600 200\">" +
            "<polyline fill=\"none\" stroke=\"#$c\" stroke-width=\"2\" points=\"$points\"/></svg>" +
            "<p>Afstand: ${"%.2f".format(java.util.Locale.ROOT, dist.last())} km, laagste punt: ${"%.0f".format(java.util.Locale.ROOT, min)} m, " +
            "hoogste punt: ${"%.0f".format(java.util.Locale.ROOT, max)} m, stijgen: ${"%.0f".format(java.util.Locale.ROOT, up)} m, " +
            "dalen: ${"%.0f".format(java.util.Locale.ROOT, down)} m</p></body></html>"
    }

    /** A GPX track of the coordinates. */
    fun gpx(name: String, coordinates: List<DoubleArray>): String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"standin\" xmlns=\"http://www.topografix.com/GPX/1/1\">" +
            "<trk><name>${name.replace("&", "&amp;").replace("<", "&lt;")}</name><trkseg>" +
            coordinates.joinToString("") { "<trkpt lat=\"${it[0]}\" lon=\"${it[1]}\"/>" } + "</trkseg></trk></gpx>"
}
