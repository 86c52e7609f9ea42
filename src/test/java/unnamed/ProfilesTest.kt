/*
 * Checks that AppUtils writes baseline profiles, and reads profiles and metadata back, in each
 * ProfileFormat version, against hand-built byte layouts. layout turns mixed values into expected
 * bytes, open puts bytes in a temporary file because the parsers take a FileInputStream, and
 * metadata wraps records in a count, two sizes and a compressed block. Most tests write entries()
 * in one version, then parse the result or compare it byte for byte; the writer's output starts
 * after the magic and version, so tests that parse prepend those.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.util.TreeMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfilesTest
{
  @get:Rule val folder = TemporaryFolder()

  // Little-endian bytes: a Byte is 1 byte, an Int 2, a Long 4, a String its UTF-8 bytes.
  private fun layout(vararg parts: Any): ByteArray
  {
    val out = ByteArrayOutputStream()
    for (part in parts)
    {
      // Values of other types add no bytes; the trailing vararg of metadata arrives as a
      // ByteArray, and an empty one adds nothing.
      when (part)
      {
        is Byte -> out.write(part.toInt())
        is Int -> StreamUtils.writeUInt16(out, part)
        is Long -> StreamUtils.writeUInt(out, part, 4)
        is String -> out.write(part.toByteArray())
        is ByteArray -> out.write(part)
      }
    }
    return out.toByteArray()
  }

  private fun open(data: ByteArray): FileInputStream
  {
    // Each call makes a new file; the caller closes the stream, here always through use.
    return FileInputStream(folder.newFile().apply { writeBytes(data) })
  }

  // Record count, both sizes, compressed records, trailing bytes.
  private fun metadata(count: Any, records: ByteArray, vararg trailing: Byte): FileInputStream
  {
    // Tests pass a Byte count with METADATA_V001 and an Int count with METADATA_V002; both sizes
    // are four-byte Longs ahead of the compressed records.
    val z: ByteArray = StreamUtils.compress(records)
    return open(layout(count, records.size.toLong(), z.size.toLong(), z, trailing))
  }

  // hotRegion 8 fits the eight-byte hot region (1, 0, 5, 0) of the first entry, while entries(4)
  // makes writing throw; typeIdCount is set after construction and shows up only in the sectioned
  // layout.
  private fun entries(hotRegion: Int = 8): Array<DexProfileEntry> = arrayOf(
    DexProfileEntry("base.apk", "classes.dex", 0x1234L, 2, hotRegion, 8, intArrayOf(3, 5), TreeMap(mapOf(1 to 0x03, 4 to 0x04, 6 to 0x05))).apply { typeIdCount = 20 },
    DexProfileEntry("base.apk", "classes2.dex", 0x5678L, 1, 0, 4, intArrayOf(7), TreeMap(mapOf(2 to 0x02))).apply { typeIdCount = 30 })

  // Only the dex names are set, so parseMetadata has to fill in or match everything else.
  private fun bare(vararg names: String): Array<DexProfileEntry> =
    Array(names.size) { DexProfileEntry("base.apk", names[it], 0L, 0, 0, 0, IntArray(0), TreeMap()) }

  private fun write(version: ByteArray, entries: Array<DexProfileEntry> = entries()): ByteArray
  {
    val out = ByteArrayOutputStream()
    assertTrue(AppUtils.writeProfileData(out, version, entries))
    return out.toByteArray()
  }

  // Per dex a name length (11, 12), a class count (2, 1) and the name, then all class ids as
  // deltas: 3 and 3 + 2 = 5 for the first dex, 7 for the second.
  private val v1Records: ByteArray = layout(11, 2, "classes.dex", 12, 1, "classes2.dex", 3, 2, 7)

  @Test
  fun compressedReadsBack()
  {
    val read = open(layout(AppUtils.profileMagic, ProfileFormat.VERSION_COMPRESSED, write(ProfileFormat.VERSION_COMPRESSED))).use {
      StreamUtils.readBytes(it, 4)
      AppUtils.parseProfileVersion(it, StreamUtils.readBytes(it, 4), "base.apk")!!
    }
    // classes.dex comes back keyed by the bare apk name, any other dex by apk name, "!" and dex
    // name.
    assertEquals(
      listOf(listOf("base.apk", 0x1234L, 2, 8, 8), listOf("base.apk!classes2.dex", 0x5678L, 1, 0, 4)),
      read.map { listOf(it.dexName, it.dexChecksum, it.classSetSize, it.hotMethodRegionSize, it.numMethodIds) })
    assertEquals(listOf(listOf(3, 5), listOf(7)), read.map { it.classes.toList() })
    assertEquals(listOf(mapOf(1 to 0x03, 4 to 0x04, 6 to 0x05), mapOf(2 to 0x02)), read.map { it.methods })
  }

  @Test
  fun flatWriteAbsoluteIndices()
  {
    // After a two-byte dex count, per dex: key length, method count, class count, checksum and
    // key, then absolute indices (methods 1, 4, 6, classes 3, 5); method flags are not written,
    // and keys join with ":".
    assertArrayEquals(
      layout(2, 8, 3, 2, 0x1234L, "base.apk", 1, 4, 6, 3, 5, 21, 1, 1, 0x5678L, "base.apk:classes2.dex", 2, 7),
      write(ProfileFormat.VERSION_FLAT))
    // Inline form: a one-byte dex count and a four-byte method data size, 12 for three methods
    // written as index then 0, and 4 for one.
    assertArrayEquals(
      layout(2.toByte(), 8, 2, 12L, 0x1234L, "base.apk", 1, 0, 4, 0, 6, 0, 3, 5, 21, 1, 4L, 0x5678L, "base.apk:classes2.dex", 2, 0, 7),
      write(ProfileFormat.VERSION_FLAT_INLINE))
    assertFalse(AppUtils.writeProfileData(ByteArrayOutputStream(), "999".toByteArray(), entries()))
  }

  @Test
  fun interleavedWritesEachDexWhole()
  {
    val input = ByteArrayInputStream(write(ProfileFormat.VERSION_COMPRESSED_INTERLEAVED))
    assertEquals(2L, StreamUtils.readUInt(input, 1))
    val size: Int = StreamUtils.readUInt(input, 4).toInt()
    val profile: ByteArray = StreamUtils.readCompressed(input, StreamUtils.readUInt(input, 4).toInt(), size)
    // Per dex: key length, class count, hot region size, checksum, method id count and key, then
    // the hot region, class deltas 3, 2 and flag bytes, two for eight method ids and one for four;
    // keys join with "!".
    assertArrayEquals(
      layout(
        8, 2, 8L, 0x1234L, 8L, "base.apk", 1, 0, 5, 0, 3, 2, 2.toByte(), 0x50.toByte(),
        21, 1, 0L, 0x5678L, 4L, "base.apk!classes2.dex", 7, 4.toByte()),
      profile)
  }

  @Test
  fun sectionedWritesSectionTable()
  {
    // Offsets count from the file's start, magic and version included.
    val data = layout(AppUtils.profileMagic, ProfileFormat.VERSION_SECTIONED, write(ProfileFormat.VERSION_SECTIONED))
    // ByteArrayInputStream caps the end at the array's length, so this reads from offset 8 to the
    // end.
    val input = ByteArrayInputStream(data, 8, data.size)
    assertEquals(3L, StreamUtils.readUInt(input, 4))
    // Rows: type, offset, stored size, expanded size (0: stored as is).
    val rows = List(3) { LongArray(4) { StreamUtils.readUInt(input, 4) } }
    assertEquals(listOf(0L, 2L, 3L), rows.map { it[0] })
    assertEquals(data.size.toLong(), rows[2][1] + rows[2][2])
    val sections = rows.map {
      val stored = data.copyOfRange(it[1].toInt(), (it[1] + it[2]).toInt())
      (if (it[3] == 0L) stored else StreamUtils.readCompressed(ByteArrayInputStream(stored), stored.size, it[3].toInt())).toList()
    }
    // Section 0 holds a dex count, then per dex checksum, typeIdCount, method id count, key length
    // and key; section 2 per dex its index, class count and class deltas; section 3 per dex its
    // index, the number of bytes that follow for it (12 and 3), then its method data.
    assertEquals(
      listOf(
        layout(2, 0x1234L, 20L, 8L, 8, "base.apk", 0x5678L, 30L, 4L, 21, "base.apk!classes2.dex"),
        layout(0, 2, 3, 2, 1, 1, 7),
        layout(0, 12L, 7, 2.toByte(), 0x50.toByte(), 1, 0, 5, 0, 1, 3L, 2, 4.toByte())).map { it.toList() },
      sections)
  }

  @Test
  fun metadataV001ByPosition()
  {
    val read = metadata(2.toByte(), v1Records).use {
      AppUtils.parseMetadata(it, ProfileFormat.METADATA_V001, ProfileFormat.VERSION_COMPRESSED, bare("classes.dex", "classes2.dex"))!!
    }
    assertEquals(listOf(2, 1), read.map { it.classSetSize })
    assertEquals(listOf(listOf(3, 5), listOf(7)), read.map { it.classes.toList() })
  }

  @Test
  fun metadataV002ByName()
  {
    // Listed in the other order, with "!" and ":" apk prefixes.
    val records = layout(0, 21, "base.apk!classes2.dex", 30L, 1, 7, 0, 20, "base.apk:classes.dex", 20L, 2, 3, 2)
    fun parse(format: ByteArray): Array<DexProfileEntry> =
      metadata(2, records).use { AppUtils.parseMetadata(it, ProfileFormat.METADATA_V002, format, bare("classes.dex", "classes2.dex"))!! }
    // Records are found by dex name after the apk prefix, so the reversed order still lands on the
    // right entries.
    val flat = parse(ProfileFormat.VERSION_FLAT)
    assertEquals(listOf(20L, 30L), flat.map { it.typeIdCount })
    assertEquals(listOf(listOf(3, 5), listOf(7)), flat.map { it.classes.toList() })
    // Other baseline formats keep their classes.
    val other = parse(ProfileFormat.VERSION_SECTIONED)
    assertEquals(listOf(20L, 30L), other.map { it.typeIdCount })
    // typeIdCount is still filled in, but classes stay those of the baseline, none.
    assertEquals(listOf(0, 0), other.map { it.classes.size })
  }

  @Test
  fun profileErrors()
  {
    val data = write(ProfileFormat.VERSION_COMPRESSED)
    // The bytes are read as what follows the version, which is passed in separately.
    fun read(bytes: ByteArray, version: ByteArray = ProfileFormat.VERSION_COMPRESSED) =
      assertThrows(IllegalStateException::class.java) { open(bytes).use { AppUtils.parseProfileVersion(it, version, "base.apk") } }.message
    assertEquals("Content found after the end of file", read(layout(data, 0.toByte())))
    assertEquals("Unsupported version", read(data, ProfileFormat.VERSION_FLAT))
    // Keeps the first five bytes and the block from byte 9 on, but writes data.size - 10 into
    // bytes 5 to 8, one below the data.size - 9 bytes that actually follow.
    val shortSize = layout(data.copyOfRange(0, 5), (data.size - 10).toLong(), data.copyOfRange(9, data.size))
    assertTrue(read(shortSize)!!.startsWith("Inflated "))
    assertEquals("len is negative",
      assertThrows(IllegalArgumentException::class.java) { AppUtils.readFully(ByteArrayInputStream(ByteArray(0)), ByteArray(0), -1) }.message)
    // Two hot methods need 8 bytes, not 4.
    val thrown = assertThrows(IllegalStateException::class.java) { write(ProfileFormat.VERSION_COMPRESSED, entries(4)) }
    assertTrue(thrown.message!!.startsWith("The bytes saved do not match expectation."))
  }

  @Test
  fun metadataErrors()
  {
    // Defaults are evaluated on every call, so each case gets a fresh, valid V001 stream and
    // changes one thing.
    fun parse(
      format: ByteArray = ProfileFormat.VERSION_COMPRESSED,
      version: ByteArray = ProfileFormat.METADATA_V001,
      input: FileInputStream = metadata(2.toByte(), v1Records),
      entries: Array<DexProfileEntry> = bare("classes.dex", "classes2.dex")) =
      assertThrows(IllegalStateException::class.java) { input.use { AppUtils.parseMetadata(it, version, format, entries) } }.message
    assertEquals("Content found after the end of file", parse(input = metadata(2.toByte(), v1Records, 0)))
    assertEquals("Unsupported meta version", parse(version = "003\u0000".toByteArray()))
    assertTrue(parse(ProfileFormat.VERSION_SECTIONED)!!.startsWith("Requires new Baseline Profile Metadata."))
    assertEquals("Mismatched number of dex files found in metadata", parse(entries = bare("classes.dex")))
    // Both names are present, but V001 also needs the baseline's order.
    assertEquals("Order of dexfiles in metadata did not match baseline", parse(entries = bare("classes2.dex", "classes.dex")))
    val v2 = metadata(1, layout(0, 21, "base.apk!classes2.dex", 30L, 1, 7))
    assertEquals("Missing profile key: base.apk!classes2.dex", parse(version = ProfileFormat.METADATA_V002, input = v2, entries = bare("classes.dex")))
  }
}
