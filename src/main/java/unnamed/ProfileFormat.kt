/*
 * Constant four-byte version tags, each ending in a zero byte. VERSION_FLAT and METADATA_V001 hold
 * the same bytes, so comparing bytes alone cannot tell them apart.
 */
package unnamed

// The version bytes of ART's profile format.
object ProfileFormat
{
  @JvmField val VERSION_SECTIONED: ByteArray = byteArrayOf(0x30, 0x31, 0x35, 0x0)
  @JvmField val VERSION_COMPRESSED: ByteArray = byteArrayOf(0x30, 0x31, 0x30, 0x0)
  @JvmField val VERSION_COMPRESSED_INTERLEAVED: ByteArray = byteArrayOf(0x30, 0x30, 0x39, 0x0)
  @JvmField val VERSION_FLAT_INLINE: ByteArray = byteArrayOf(0x30, 0x30, 0x35, 0x0)
  @JvmField val VERSION_FLAT: ByteArray = byteArrayOf(0x30, 0x30, 0x31, 0x0)
  @JvmField val METADATA_V001: ByteArray = byteArrayOf(0x30, 0x30, 0x31, 0x0)
  @JvmField val METADATA_V002: ByteArray = byteArrayOf(0x30, 0x30, 0x32, 0x0)
}
