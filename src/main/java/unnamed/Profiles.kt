/*
 * Reads and writes the fixed-width little-endian integers and deflate blocks of a profile, and
 * holds the per-dex entries and sections that pass between the profile routines. readUInt and
 * readCompressed both go through readBytes, so a short stream always ends in EOFException before
 * any decoding starts.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.util.TreeMap
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater

// Little-endian reads and writes of ART profile data.
object StreamUtils
{
  @JvmStatic
  fun readUInt(input: InputStream, bytes: Int): Long
  {
    val data: ByteArray = readBytes(input, bytes)
    var value: Long = 0
    for (i in 0 until bytes)
    {
      // Masking with 0xFF undoes the sign of a byte: the bytes 0x34, 0x12 give 0x1234.
      value = value or ((data[i].toLong() and 0xFF) shl (i * 8))
    }
    return value
  }

  @JvmStatic
  fun readBytes(input: InputStream, length: Int): ByteArray
  {
    val data = ByteArray(length)
    val read: Int = AppUtils.readFully(input, data, length)
    if (read != length)
    {
      throw EOFException("Not enough bytes to read: expected $length, got $read")
    }
    return data
  }

  @JvmStatic
  fun readCompressed(input: InputStream, compressedSize: Int, uncompressedSize: Int): ByteArray
  {
    val inflater = Inflater()
    try
    {
      inflater.setInput(readBytes(input, compressedSize))
      val result = ByteArray(uncompressedSize)
      val inflated: Int = inflater.inflate(result)
      // Fails when the data holds more output than the buffer can take, or yields fewer bytes than
      // expected.
      if (!inflater.finished() || inflated != uncompressedSize)
      {
        StateChecks.fail("Inflated $inflated bytes of compressed data, expected $uncompressedSize")
      }
      return result
    }
    finally
    {
      inflater.end()
    }
  }

  @JvmStatic
  fun writeUInt16(out: OutputStream, value: Int)
  {
    writeUInt(out, value.toLong(), 2)
  }

  @JvmStatic
  fun writeUInt(out: OutputStream, value: Long, bytes: Int)
  {
    for (i in 0 until bytes)
    {
      // Only the low bytes are written: writeUInt16 of 0x12345 writes 0x45, then 0x23.
      out.write(((value shr (i * 8)) and 0xFF).toInt())
    }
  }

  @JvmStatic
  fun compress(data: ByteArray): ByteArray
  {
    val deflater = Deflater(Deflater.BEST_SPEED)
    val out = ByteArrayOutputStream()
    try
    {
      // Closing through use finishes the deflate data, and this must happen before toByteArray.
      // Closing does not end a deflater that was passed in, which is why the finally block ends
      // it.
      DeflaterOutputStream(out, deflater).use { it.write(data) }
    }
    finally
    {
      deflater.end()
    }
    return out.toByteArray()
  }
}

// One dex file of a profile. The constructor follows the header that writeDexHeader writes.
class DexProfileEntry(
  val apkName: String,
  val dexName: String,
  val dexChecksum: Long,
  var classSetSize: Int,
  val hotMethodRegionSize: Int,
  val numMethodIds: Int,
  var classes: IntArray,
  val methods: TreeMap<Int, Int>)
{
  var typeIdCount: Long = 0
}

class ProfileSection(val type: Int, val data: ByteArray, val compressed: Boolean)
