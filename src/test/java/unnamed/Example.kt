/*
 * Runs a round trip outside the tests. Two dex entries are written as a compressed-format profile
 * with the magic and the version in front, then read back and printed.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.TreeMap

// Writes a two-dex baseline profile to a file and reads it back.
fun main()
{
  val methods = TreeMap<Int, Int>()
  methods[1] = 0x01 or 0x02
  methods[4] = 0x04
  val entries = arrayOf(
    DexProfileEntry("base.apk", "classes.dex", 0x1234L, 2, 4, 8, intArrayOf(3, 5), methods),
    DexProfileEntry("base.apk", "classes2.dex", 0x5678L, 1, 0, 4, intArrayOf(7), TreeMap(mapOf(2 to 0x02))))
  val data = ByteArrayOutputStream()
  data.write(AppUtils.profileMagic)
  data.write(ProfileFormat.VERSION_COMPRESSED)
  AppUtils.writeProfileData(data, ProfileFormat.VERSION_COMPRESSED, entries)
  val file = File.createTempFile("baseline", ".prof")
  file.writeBytes(data.toByteArray())
  println("wrote ${file.length()} bytes to $file")

  FileInputStream(file).use { input ->
    StreamUtils.readBytes(input, 4)
    val version = StreamUtils.readBytes(input, 4)
    // Reading follows the order of writing: the four magic bytes are skipped and the next four are
    // passed on as the version. The !! assumes the parser accepts them.
    for (entry in AppUtils.parseProfileVersion(input, version, "base.apk")!!)
    {
      println("${entry.dexName}: checksum ${entry.dexChecksum}, classes ${entry.classes.contentToString()}, methods ${entry.methods}")
    }
  }
  file.delete()
}
