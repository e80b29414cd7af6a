package be.misano.java

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

object JavaHelper {
    /**
     * Unpacks the zip file path + zipName into the folder path (which ends with "/"), creating
     * its sub folders. Returns false when the zip cannot be read or an entry would land outside
     * path.
     */
    @JvmStatic
    fun unpackZip(path: String, zipName: String): Boolean {
        try {
            val root = File(path).canonicalFile
            ZipInputStream(FileInputStream(path + zipName)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    val target = File(root, entry.name).canonicalFile
                    if (!target.path.startsWith(root.path + File.separator)) {
                        return false
                    }
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        FileOutputStream(target).use { zis.copyTo(it) }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }
}
