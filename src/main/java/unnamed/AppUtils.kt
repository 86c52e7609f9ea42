/*
 * Reads and writes baseline profile data and gathers many unrelated helpers in one abstract class
 * and its companion object. For profiles, parseProfileVersion inflates a compressed body and hands
 * it to parseProfileLines, which builds one DexProfileEntry per dex. parseMetadata then fills in
 * class sets from a metadata block in a V001 or V002 layout. writeProfileData turns entries back
 * into bytes through buildProfileBytes, writeDexHeader, writeMethodIndices and writeClassBitmap.
 * The other helpers cover React Native scroll commands, tooltips, key dispatch before Android P,
 * path splitting, Kotlin type helpers, Expo converter lookup and a sorted-hash key search. The
 * companion's flags and reflective handles are shared across the process, and only loadStaticWebp
 * is synchronized.
 */
package unnamed

import android.app.ActionBar
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import com.emploitogo.app.R
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.soloader.nativeloader.NativeLoader
import expo.modules.kotlin.jni.ArrayBuffer
import expo.modules.kotlin.jni.JavaScriptArrayBuffer
import expo.modules.kotlin.jni.NativeArrayBuffer
import expo.modules.kotlin.records.Record
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Arrays
import java.util.BitSet
import java.util.ConcurrentModificationException
import java.util.LinkedHashSet
import java.util.Objects
import java.util.TreeMap

abstract class AppUtils
{
  // Default hook that returns null, which makes moveTo fall back to copy and delete. A subclass
  // overrides it to return the Uri of a move done in one step on the given target.
  open fun tryDirectMove(target: TransferTarget): Uri?
  {
    return null
  }

  // Moves the source to the destination: direct move when possible, otherwise copy and delete the source.
  open suspend fun moveTo(destination: TransferDestination): Uri
  {
    // The target comes from the destination's location provider, not from this object's own
    // createTarget. getSource() is called up to three times in moveTo, so an implementation has to
    // return the same file on each call.
    val target: TransferTarget = destination.location.provider().createTarget(getSource(), destination)
    val directUri: Uri? = tryDirectMove(target)
    if (directUri != null)
    {
      return directUri
    }
    // The copy finishes before the source is deleted. If the delete fails, both files remain and a
    // FileOperationException with code 26 is thrown, so the caller never gets the new Uri.
    val uri: Uri = target.copyFrom(getSource())
    if (!getSource().delete())
    {
      throw FileOperationException("Failed to delete source after move", 26)
    }
    return uri
  }

  abstract fun createTarget(source: SourceFile, destination: TransferDestination): TransferTarget

  abstract fun getSource(): SourceFile

  companion object {
    /**
     * Set to true only after the native library has loaded in loadStaticWebp, so later calls skip
     * the load.
     */
    @JvmField var webpLoaded: Boolean = false
    /**
     * Filled on the first call to getReflectionCache and returned from then on.
     */
    @JvmField var reflectionInfo: ReflectionCache? = null
    /**
     * The two Looked flags are set even when a lookup fails. A missing method or field is
     * therefore searched for only once, and its cached handle stays null for the life of the
     * process.
     */
    @JvmField var menuKeyMethodLooked: Boolean = false
    @JvmField var onMenuKeyEventMethod: Method? = null
    @JvmField var dialogListenerLooked: Boolean = false
    @JvmField var dialogOnKeyListenerField: Field? = null

    @JvmField val offsetTable: IntArray = intArrayOf(
      0, 0, 0, 0, 0, 4096, 9216, 21504,
      35840, 44032, 53248, 63488, 74752, 87040, 93696, 100864,
      104704, 106752, 108928, 113536, 115968, 118528, 119872, 121280,
      122016
    )

    @JvmField
    val sizeTable: IntArray = intArrayOf(
      0, 0, 0, 0, 10, 10, 11, 11, 10, 10, 10, 10, 10, 9, 9, 8,
      7, 7, 8, 7, 7, 6, 6, 5, 5
    )

    @JvmField val profileMagic: ByteArray = byteArrayOf(0x70, 0x72, 0x6F, 0x0)
    @JvmField val profileMetaMagic: ByteArray = byteArrayOf(0x70, 0x72, 0x6D, 0x0)


    /**
     * Loops because InputStream.read may return fewer bytes than asked for. It returns the count
     * actually stored, which is below len only when the stream ends first; for example, reads of 6
     * and then 4 fill len 10 and return 10. A negative len is reported through ArgChecks.fail, and
     * 0 is returned if that call returns.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readFully(input: InputStream, data: ByteArray, len: Int): Int {
      var offset: Int = 0

      if (len < 0)
      {
        ArgChecks.fail("len is negative")
        return 0
      }

      while (offset < len)
      {
        val read = input.read(data, offset, len - offset)
        // -1 marks the end of the stream. Bytes of data past the returned offset are left as they
        // were.
        if (read == -1)
        {
          break
        }
        offset += read
      }

      return offset
    }

    /**
     * Each 2-byte unsigned value is a gap from the previous index, and the running sum gives
     * absolute indices; for example, deltas 3, 2, 5 give 3, 5, 10. A dexSize of 0 reads nothing
     * and returns an empty array.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readDeltaIndices(input: ByteArrayInputStream, dexSize: Int): IntArray
    {
      val result: IntArray = IntArray(dexSize)
      var previousIndex: Int = 0
      for (index in 0 until dexSize)
      {
        previousIndex += ((StreamUtils.readUInt(input, 2)).toInt())
        result[index] = previousIndex
      }

      return result
    }

    /**
     * Picks the layout from version. V001 rejects a sectioned baseline and reads a 1-byte dex
     * count, while V002 reads a 2-byte count. Both then read two 4-byte sizes, inflate the block,
     * require the end of the file and parse the inflated bytes. The first 4-byte value goes to
     * readCompressed as its third argument, and the second, read inside the argument list, goes as
     * its second.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun parseMetadata(
      input: FileInputStream,
      version: ByteArray,
      baseLineFormat: ByteArray,
      entries: Array<DexProfileEntry>): Array<DexProfileEntry>?
    {
      if (Arrays.equals(version, ProfileFormat.METADATA_V001))
      {
        // This profile has the new Meta. Confirm we are not reading the old Baseline.prof
        if (!Arrays.equals(baseLineFormat, ProfileFormat.VERSION_SECTIONED))
        {
          if (Arrays.equals(version, ProfileFormat.METADATA_V001))
          {
            val mDexRecordCount: Int = StreamUtils.readUInt(input, 1).toInt()
            val mMetadataSize: Long = StreamUtils.readUInt(input, 4)
            val mMetadataData: ByteArray =
              StreamUtils.readCompressed(
                input,
                (StreamUtils.readUInt(input, 4)).toInt(),
                mMetadataSize.toInt())
            // The metadata block must be the last thing in the file. Any further byte makes the
            // parse fail and return null.
            val hasMoreData: Int = input.read()
            if (hasMoreData != -1)
            {
              StateChecks.fail("Content found after the end of file")
              return null
            }
            // use closes the in-memory stream after parsing. Because use is inline, the return
            // leaves parseMetadata directly with the parsed entries.
            ByteArrayInputStream(mMetadataData).use  { metadataStream ->
              return parseMetadataV1(metadataStream, mDexRecordCount, entries)
            }
          }
          else
          {
            StateChecks.fail("Unsupported meta version")
            return null
          }
        }
        else
        {
          // Reached when the version is V001 but the baseline is sectioned, a combination this
          // method refuses.
          StateChecks.fail("Requires new Baseline Profile Metadata. Please rebuild the APK with Android Gradle Plugin 7.2 Canary 7 or higher")
          return null
        }
      }
      else if (Arrays.equals(version, ProfileFormat.METADATA_V002))
      {
        // V002 stores the dex count in 2 bytes, where V001 uses 1. The size fields and the
        // end-of-file check that follow are the same as in V001.
        val mDexRecordCount: Int = (StreamUtils.readUInt(input, 2)).toInt()
        val mMetadataSize: Long = StreamUtils.readUInt(input, 4)
        val mMetadataData: ByteArray =
          StreamUtils.readCompressed(
            input,
            (StreamUtils.readUInt(input, 4)).toInt(),
            mMetadataSize.toInt())
        val hasMoreData: Int = input.read()
        if (hasMoreData != -1)
        {
          StateChecks.fail("Content found after the end of file")
          return null
        }
        ByteArrayInputStream(mMetadataData).use  { metadataStream ->
          return parseMetadataV2(metadataStream, baseLineFormat, mDexRecordCount, entries)
        }
      }
      else
      {
        StateChecks.fail("Unsupported meta version")
        return null
      }
    }

    /**
     * Empty metadata returns an empty array, not the input entries. Otherwise the count must equal
     * entries.size. All per-dex headers come first, then every class delta list in the same order.
     * Entries are updated in place, and the same array is returned.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun parseMetadataV1(
      metadata: ByteArrayInputStream,
      mDexRecordCount: Int,
      entries: Array<DexProfileEntry>): Array<DexProfileEntry>?
    {
      val availableMetaData: Int = metadata.available()
      if (availableMetaData == 0)
      {
        return arrayOf<DexProfileEntry>()
      }

      // confirm the number of dex records match
      if (mDexRecordCount == entries.size)
      {
        val profileKeys: Array<String?> = arrayOfNulls<String>(mDexRecordCount)
        val dexRecordSizes: IntArray = IntArray(mDexRecordCount)
        for (index in 0 until mDexRecordCount)
        {
          // Each header holds the key length, the class count and the key bytes. The count is kept
          // in dexRecordSizes until the second loop reads that dex's class deltas.
          val dexKeySize = (StreamUtils.readUInt(metadata, 2)).toInt()
          dexRecordSizes[index] = (StreamUtils.readUInt(metadata, 2)).toInt()
          profileKeys[index] = String(StreamUtils.readBytes(metadata, dexKeySize), StandardCharsets.UTF_8)
        }
        for (index in 0 until mDexRecordCount)
        {
          val entry: DexProfileEntry = entries[index]
          // Matching is by position and exact name. Unlike V002, no prefix is stripped, so the
          // i-th key must equal the i-th entry's dexName. The first mismatch returns null.
          if (entry.dexName == profileKeys[index])
          {
            // classSetSize is set before readDeltaIndices, so the new classes array has exactly
            // the count from the metadata.
            entry.classSetSize = dexRecordSizes[index]
            entry.classes = readDeltaIndices(metadata, entry.classSetSize)
          }
          else
          {
            StateChecks.fail("Order of dexfiles in metadata did not match baseline")
            return null
          }
        }
      }
      else
      {
        StateChecks.fail("Mismatched number of dex files found in metadata")
        return null
      }

      return entries

    }

    /**
     * Each V002 record stands alone: a skipped 2-byte field, the key length, the key, a 4-byte
     * typeIdCount, a 2-byte class count and then the class deltas. Entries are found by name, so
     * record order does not matter. Empty metadata returns an empty array.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun parseMetadataV2(
      metadata: ByteArrayInputStream,
      baseLineFormat: ByteArray,
      mDexRecordCount: Int,
      entries: Array<DexProfileEntry>): Array<DexProfileEntry>?
    {
      val availableMetaData: Int = metadata.available()
      if (availableMetaData == 0)
      {
        return arrayOf<DexProfileEntry>()
      }

      // confirm the number of dex records match
      if (mDexRecordCount == entries.size)
      {
        for (index in 0 until mDexRecordCount)
        {
          // skipped two-byte field
          StreamUtils.readUInt(metadata, 2)
          val dexKeySize = (StreamUtils.readUInt(metadata, 2)).toInt()
          val profileKey = String(StreamUtils.readBytes(metadata, dexKeySize), StandardCharsets.UTF_8)

          // Kept as the Long that was read, and stored on the matched entry. The sectioned branch
          // of writeProfileData writes it back out as 4 bytes.
          val typeIdCount = StreamUtils.readUInt(metadata, 4)
          val classCount: Int = (StreamUtils.readUInt(metadata, 2)).toInt()

          // find the entry whose dex name matches the key without its apk prefix
          var entry: DexProfileEntry? = null

          if (entries.isNotEmpty())
          {
            // Keys may carry an apk prefix before "!" or ":". For example, "base.apk!classes2.dex"
            // is matched as "classes2.dex". A separator at position 0 is kept, because only
            // separator > 0 strips.
            var separator = profileKey.indexOf("!")
            if (separator < 0)
            {
              separator = profileKey.indexOf(":")
            }

            var strippedProfileKey = profileKey
            if (separator > 0)
            {
              strippedProfileKey = profileKey.substring(separator + 1)
            }

            // The first entry with an equal name wins, so a later entry with the same dexName is
            // never updated.
            for (i in entries.indices)
            {
              if (entries[i].dexName == strippedProfileKey)
              {
                entry = entries[i]
                break
              }
            }
          }

          // Earlier records have already changed their entries by the time a missing key returns
          // null. The caller's array can therefore be left partly updated.
          if (entry == null)
          {
            StateChecks.fail("Missing profile key: $profileKey")
            return null
          } else
          {
            entry.typeIdCount = typeIdCount
          }

          // The deltas are always read so the stream stays aligned with the next record. They are
          // stored only when the baseline is flat; for other formats, only typeIdCount changes.
          val classes = readDeltaIndices(metadata, classCount)
          if (Arrays.equals(baseLineFormat, ProfileFormat.VERSION_FLAT))
          {
            entry.classSetSize = classCount
            entry.classes = classes
          }
        }
      }
      else
      {
        StateChecks.fail("Mismatched number of dex files found in metadata")
        return null
      }
      return entries
    }

    /**
     * Accepts only the compressed version. Its header is a 1-byte dex count, a 4-byte uncompressed
     * size and a 4-byte compressed size, followed by the deflated body. The inflated bytes go to
     * parseProfileLines, which passes wholeDexName to every entry it builds.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun parseProfileVersion(input: FileInputStream, version: ByteArray, wholeDexName: String): Array<DexProfileEntry>?
    {
      // The profile contains the number of dex files and the compressed profile data
      if (Arrays.equals(version, ProfileFormat.VERSION_COMPRESSED))
      {
        val nbDex: Int = StreamUtils.readUInt(input, 1).toInt()
        val profileLineSize: Long = StreamUtils.readUInt(input, 4)
        val dataSize: Int = ((StreamUtils.readUInt(input, 4)).toInt())
        val compressedData: ByteArray = StreamUtils.readCompressed(input, dataSize, profileLineSize.toInt())
        // As in parseMetadata, any byte after the compressed body is an error and returns null.
        val hasMoreData: Int = input.read()
        if (hasMoreData != -1)
        {
          StateChecks.fail("Content found after the end of file")
          return null
        }
        // The inflated bytes are parsed from an in-memory stream, which is closed when
        // parseProfileLines returns.
        ByteArrayInputStream(compressedData).use   { profileStream ->
        return parseProfileLines(profileStream, wholeDexName, nbDex)
      }
      }
      else
      {
        StateChecks.fail("Unsupported version")
        return null
      }
    }

    /**
     * Works in two passes. The first reads a header for every dex; the second reads each dex's
     * body in the same order. Empty input returns an empty array whatever nbOfDex is. Each entry
     * starts with a zero-filled classes array and an empty TreeMap of method flags.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun parseProfileLines(profiledata: ByteArrayInputStream, wholeDexName: String, nbOfDex: Int): Array<DexProfileEntry>?
    {
      val availableProfileData: Int = profiledata.available()
      if (availableProfileData == 0)
      {
        return arrayOf<DexProfileEntry>()
      }

      val dexProfileData: Array<DexProfileEntry?> = arrayOfNulls<DexProfileEntry>(nbOfDex)
      for (index in 0 until nbOfDex)
      {
        // A header is 16 fixed bytes (2+2+4+4+4) plus the key. This matches the field order in
        // writeDexHeader and the constant 16 used by buildProfileBytes.
        val dexKeySize = (StreamUtils.readUInt(profiledata, 2)).toInt()
        val classSetSize = (StreamUtils.readUInt(profiledata, 2)).toInt()
        val hotMethodRegionSize = StreamUtils.readUInt(profiledata, 4)
        val dexChecksum = StreamUtils.readUInt(profiledata, 4)
        val numMethodIds = StreamUtils.readUInt(profiledata, 4)
        val dexKey = String(StreamUtils.readBytes(profiledata, dexKeySize), StandardCharsets.UTF_8)
        dexProfileData[index] =
          DexProfileEntry(
            wholeDexName,
            dexKey,
            dexChecksum,
            classSetSize,
            hotMethodRegionSize.toInt(),
            numMethodIds.toInt(),
            IntArray(classSetSize),
            TreeMap<Int, Int>()
          )
      }

      for (index in 0 until nbOfDex)
      {
        // !! cannot fail, because the first loop filled every slot from 0 to nbOfDex-1.
        val dexEntry: DexProfileEntry = dexProfileData[index]!!

        // lets read the data now
        val currentAvailable: Int = profiledata.available() // remaining for the current dex
        val hotMethodRegionSize = dexEntry.hotMethodRegionSize
        val numMethodIds = dexEntry.numMethodIds
        val methods: TreeMap<Int, Int> = dexEntry.methods

        // we need to evaluate how much bytes are left from the profiledata byte array
        val remainingBytes = currentAvailable - hotMethodRegionSize
        // The hot-method region ends when available() falls to remainingBytes. For example, 100
        // bytes left with a 40-byte region stops at 60. lastMethodIndex restarts at 0 for each
        // dex because the deltas are per dex.
        var lastMethodIndex: Int = 0
        while (profiledata.available() > remainingBytes)
        {
          // Method indices are delta coded within the region; for example, deltas 5 and 3 record
          // methods 5 and 8.
          lastMethodIndex += (StreamUtils.readUInt(profiledata, 2))
            .toInt()
          // Bit 1 marks a hot method. writeMethodIndices later writes only the indices that carry
          // this bit.
          methods[lastMethodIndex] = 1 // hot method flag

          // Inline caches are read and thrown away. Each has a 2-byte pc and a 1-byte map size,
          // and each map entry holds a 1-byte index, a 1-byte class count and that many 2-byte
          // class ids. writeMethodIndices always writes a count of 0 here.
          var inlineCacheCount: Int = (StreamUtils.readUInt(profiledata, 2)).toInt()
          while (inlineCacheCount > 0)
          {
            // dex pc
            StreamUtils.readUInt(profiledata, 2)
            var dexMapSize: Int = (StreamUtils.readUInt(profiledata, 1)).toInt()
            if (dexMapSize == 6 || dexMapSize == 7) // no further data follows for these counts
            {
              inlineCacheCount -= 1
              continue
            }

            while (dexMapSize > 0)
            {
              // dex profile index
              StreamUtils.readUInt(profiledata, 1)
              var classCount: Int = (StreamUtils.readUInt(profiledata, 1)).toInt()
              while (classCount > 0)
              {
                StreamUtils.readUInt(profiledata, 2)
                classCount -= 1
              }

              dexMapSize -= 1
            }

            inlineCacheCount -= 1
          }
        }

        // If the inline cache reads run past the region end, the next dex would start at the wrong
        // byte. The parse returns null instead.
        if (profiledata.available() != remainingBytes)
        {
          StateChecks.fail("Read too much data during profile line parse")
          return null
        }

        // delta encoded class ids
        dexEntry.classes = readDeltaIndices(profiledata, dexEntry.classSetSize)

        // two bits per method: startup (0x02) and post startup (0x04)
        val bitData: BitSet = BitSet.valueOf(StreamUtils.readBytes(profiledata, (numMethodIds *2 + 7 and 7.inv()) / 8))
        // The bitmap holds 2*numMethodIds bits rounded up to whole bytes; for 5 methods, 10 bits
        // become (17 and ~7)/8 = 2 bytes. Bit i is the startup flag and bit i+numMethodIds the
        // post-startup flag. BitSet.valueOf numbers bits from the low end of each byte, matching
        // writeClassBitmap.
        for (index in 0 until numMethodIds)
        {
          var flags = if (bitData.get(index)) 0x02 else 0x00
          if (bitData.get(index+numMethodIds))
          {
            flags = flags or 0x04
          }
          if (flags != 0)
          {
            // New flags are ORed with any hot flag already stored, so one method can carry 1, 2
            // and 4 together; for example, hot plus startup gives 3.
            val existing: Int = methods[index] ?: 0
            methods[index] = flags or existing
          }
        }
      }

      // Every slot is non-null after the first loop, so requireNoNulls only narrows the type.
      return dexProfileData.requireNoNulls()
    }

    /**
     * Callers pass an entry's apkName as dexName and its dexName as fileName. Flat and flat-inline
     * versions use ":" as separator and all others use "!". When fileName is "classes.dex", the
     * result is dexName alone. Names that already hold a separator or end in ".apk" have their
     * separator swapped. Otherwise the parts are joined; for example, sectioned "base.apk" and
     * "classes2.dex" give "base.apk!classes2.dex", and flat gives "base.apk:classes2.dex".
     */
    @JvmStatic
    fun profileKey(version: ByteArray, dexName: String, fileName : String): String
    {
      val placeholder = if (Arrays.equals(version, ProfileFormat.VERSION_FLAT) || Arrays.equals(version, ProfileFormat.VERSION_FLAT_INLINE)) ":" else "!"
      if (dexName.isEmpty())
      {
        if ("!" == placeholder)
        {
          return fileName.replace(":", "!")
        }
        else if (":" == placeholder)
        {
          return fileName.replace("!", ":")
        }
      }
      else
      {
        if (fileName == "classes.dex")
        {
          return dexName
        }
        else if (fileName.contains("!") || fileName.contains(":") || fileName.endsWith(".apk"))
        {
          if ("!" == placeholder)
          {
            return fileName.replace(":", "!")
          }
          else if (":" == placeholder)
          {
            return fileName.replace("!", ":")
          }
        }
        else
        {
          return "$dexName" + (if (Arrays.equals(version, ProfileFormat.VERSION_FLAT) || Arrays.equals(
              version,
              ProfileFormat.VERSION_FLAT_INLINE)) ":" else "!") + fileName
        }
      }
      return fileName
    }

    /**
     * An unknown version returns false without writing anything. The version bytes themselves are
     * not written here. Sectioned output is a section count, a 16-byte table entry per section,
     * and then the section bodies. The compressed and compressed-interleaved versions write a
     * 1-byte count, the inflated size, the deflated size and then the body from buildProfileBytes.
     * The two flat versions write their records directly.
     */
    @JvmStatic
    fun writeProfileData(outStream: ByteArrayOutputStream, version: ByteArray, entries: Array<DexProfileEntry>): Boolean
    {
      if (Arrays.equals(version, ProfileFormat.VERSION_SECTIONED))
      {
        // Collect all the information that needs to be saved to the header.
        val sections: MutableList<ProfileSection> = ArrayList<ProfileSection>(3)
        val sectionBuffers: MutableList<ByteArray> = ArrayList<ByteArray>(3)

        // First write dex file information (required section).
        ByteArrayOutputStream().use { dataStream ->
            StreamUtils.writeUInt16(dataStream, (entries.size))
          // Starts at 2 for the 16-bit count just written. Each entry adds 14 fixed bytes (three
          // 4-byte values and a 2-byte key length) plus its key; for example, one entry with a
          // 22-byte key gives 2+14+22 = 38.
          var dataSize: Int = 2
          for (index: Int in entries.indices)
          {
            val dexEntry: DexProfileEntry = entries[index]
            StreamUtils.writeUInt(dataStream, dexEntry.dexChecksum, 4)
            StreamUtils.writeUInt(dataStream, dexEntry.typeIdCount, 4)
            StreamUtils.writeUInt(dataStream, dexEntry.numMethodIds.toLong(), 4)
            // The key is built with the sectioned separator "!" from the entry's apkName and
            // dexName.
            val keyValue: String = profileKey(ProfileFormat.VERSION_SECTIONED,dexEntry.apkName, dexEntry.dexName)

            dataSize += 14
            val keySize: Int = keyValue.toByteArray(StandardCharsets.UTF_8).size
            dataSize += keySize
            StreamUtils.writeUInt16(dataStream, keySize)
            dataStream.write(keyValue.toByteArray(StandardCharsets.UTF_8))
          }
          val data: ByteArray = dataStream.toByteArray()
          // The running count and the buffer must agree. Otherwise an IllegalStateException is
          // thrown before any output is written to outStream.
          if (dataSize != data.size)
          {
            throw IllegalStateException(
              "Expected size " + dataSize
                      + ", does not match actual size " + data.size
            )
          }
          // The dex info section is stored uncompressed. The class and method sections below are
          // marked for compression.
          sections.add(ProfileSection(1, data, false))
        }

        // Write the class ids (required section).
        ByteArrayOutputStream().use { dataStream ->
          var dataSize: Int = 0
          for (index: Int in entries.indices)
          {
            val dexEntry: DexProfileEntry = entries[index]
            // Each record is a 2-byte dex index, a 2-byte class count and one 2-byte delta per
            // class. The size check below throws when classes holds a different number of values
            // than classSetSize.
            StreamUtils.writeUInt16(dataStream, index)
            val numClasses: Int = dexEntry.classSetSize
            dataSize += 4
            StreamUtils.writeUInt16(dataStream, numClasses)
            dataSize += numClasses * 2

            var previousIndex: Int = 0
            for (value: Int in dexEntry.classes)
            {
              // Deltas mirror readDeltaIndices; for example, classes 3, 5, 10 are written as 3, 2,
              // 5.
              StreamUtils.writeUInt16(dataStream, value - previousIndex)
              previousIndex = value
            }
          }
          val data: ByteArray = dataStream.toByteArray()
          if (dataSize != data.size)
          {
            throw IllegalStateException(
              "Expected size " + dataSize
                      + ", does not match actual size " + data.size
            )
          }
          sections.add(ProfileSection(3, data, true))
        }

        // Write the method flags and method indices (required section).
        ByteArrayOutputStream().use { dataStream ->
          var dataSize = 0
          for (i in entries.indices)
          {
            val dataEntry: DexProfileEntry = entries[i]
            // ORs every method's flags in this dex; for example, methods flagged 1 and 3 give 3.
            var flagValue = 0
            for ((_, flag) in dataEntry.methods)
            {
              flagValue = flagValue or flag
            }
            // The bitmap and the indices go into their own buffers first, because the entry's
            // 4-byte length has to be written before them.
            ByteArrayOutputStream().use { bitmapStream ->
              writeClassBitmap(bitmapStream, dataEntry)
              val bitmapData = bitmapStream.toByteArray()
              ByteArrayOutputStream().use { indicesStream ->
                writeMethodIndices(indicesStream, dataEntry)
                val indicesData: ByteArray = indicesStream.toByteArray()
                StreamUtils.writeUInt16(dataStream, i)
                // The length covers the bitmap, the 2-byte flag word and the indices. The 2-byte
                // index and the 4-byte length add the 6 bytes outside it. For example, a 2-byte
                // bitmap and two hot methods (8 bytes) give a length of 12 and 18 bytes in all.
                val dataEntrySize: Int = bitmapData.size + 2 + indicesData.size
                dataSize += 6
                StreamUtils.writeUInt(dataStream, dataEntrySize.toLong(), 4)
                StreamUtils.writeUInt16(dataStream, flagValue)
                dataStream.write(bitmapData)
                dataStream.write(indicesData)
                dataSize += dataEntrySize
              }
            }
          }
          val data: ByteArray = dataStream.toByteArray()
          if (dataSize != data.size)
          {
            throw IllegalStateException(
              "Expected size " + dataSize + ", does not match actual size " + data.size
            )
          }
          sections.add(ProfileSection(4, data, true))
        }


        // Offsets count from the start of the output, so the first body starts after the section
        // table; for three sections this is 12 + 48 = 60. Each section then moves the offset on by
        // the size it actually stores, compressed or not.
        var currentOffset: Long = 12 + 16L * sections.size
        StreamUtils.writeUInt(outStream, sections.size.toLong(), 4)
        for (i: Int in sections.indices)
        {
          val section: ProfileSection = sections[i]
          // Maps section types to table codes, so 1, 3 and 4 become 0, 2 and 3. Any other type
          // throws NullPointerException.
          StreamUtils.writeUInt(outStream, when (section.type)
          {
            1 -> 0L
            2 -> 1L
            3 -> 2L
            4 -> 3L
            5 -> 4L
            else ->
              throw NullPointerException()
          }, 4)
          StreamUtils.writeUInt(outStream, currentOffset, 4)
          val sectionSize: Int
          // A compressed section stores its deflated size and then its inflated size. An
          // uncompressed section stores its size and then 0.
          if (section.compressed)
          {
            val expandedSize: Long = section.data.size.toLong()
            val deflatedData: ByteArray = StreamUtils.compress(section.data)
            sectionBuffers.add(deflatedData)
            StreamUtils.writeUInt(outStream, deflatedData.size.toLong(), 4)
            StreamUtils.writeUInt(outStream, expandedSize, 4)
            sectionSize = deflatedData.size
          }
          else
          {
            sectionBuffers.add(section.data)
            StreamUtils.writeUInt(outStream, section.data.size.toLong(), 4)
            StreamUtils.writeUInt(outStream, 0L, 4)
            sectionSize = section.data.size
          }
          currentOffset += sectionSize.toLong()
        }

        // And finally write the actual section content.
        for (i: Int in sectionBuffers.indices)
        {
          // Bodies follow in the same order as the table entries, so the offsets computed above
          // point at them.
          outStream.write(sectionBuffers[i])
        }
      }
      else if (Arrays.equals(version, ProfileFormat.VERSION_COMPRESSED))
      {
        // The dex count is written in a single byte. The body comes from buildProfileBytes, which
        // checks its own size before it is deflated.
        val profileBytes: ByteArray = buildProfileBytes(entries, ProfileFormat.VERSION_COMPRESSED)
        StreamUtils.writeUInt(outStream, entries.size.toLong(), 1)
        StreamUtils.writeUInt(outStream, profileBytes.size.toLong(), 4)
        val deflatedData: ByteArray = StreamUtils.compress(profileBytes)
        StreamUtils.writeUInt(outStream, deflatedData.size.toLong(), 4)
        outStream.write(deflatedData)
      }

      else if (Arrays.equals(version, ProfileFormat.VERSION_FLAT_INLINE))
      {
        StreamUtils.writeUInt(outStream, entries.size.toLong(), 1)
        for (index: Int in entries.indices)
        {
          val dexEntry: DexProfileEntry = entries[index]
          // Each method takes 4 bytes: its 2-byte index and a 2-byte zero. Every method in the map
          // is written, hot or not, as an absolute index in the ascending key order of the
          // TreeMap. Class indices are also written as absolute values, not deltas.
          val hotMethodRegionSize: Int = dexEntry.methods.size * 4
          val keyValue: String = profileKey(ProfileFormat.VERSION_FLAT_INLINE, dexEntry.apkName,dexEntry.dexName)
          StreamUtils.writeUInt16(outStream, keyValue.toByteArray(StandardCharsets.UTF_8).size)
          StreamUtils.writeUInt16(outStream, dexEntry.classes.size)
          StreamUtils.writeUInt(outStream, hotMethodRegionSize.toLong(), 4)
          StreamUtils.writeUInt(outStream, dexEntry.dexChecksum, 4)
          outStream.write(keyValue.toByteArray(StandardCharsets.UTF_8))
          for ((key, _) in dexEntry.methods)
          {
            StreamUtils.writeUInt16(outStream, key)
            StreamUtils.writeUInt16(outStream, 0)
          }
          for (classIndex: Int in dexEntry.classes)
          {
            StreamUtils.writeUInt16(outStream, classIndex)
          }
        }
      }
      else if (Arrays.equals(version, ProfileFormat.VERSION_COMPRESSED_INTERLEAVED))
      {
        val profileBytes: ByteArray = buildProfileBytes(entries, ProfileFormat.VERSION_COMPRESSED_INTERLEAVED)
        StreamUtils.writeUInt(outStream, entries.size.toLong(), 1)
        StreamUtils.writeUInt(outStream, profileBytes.size.toLong(), 4)
        val deflatedData: ByteArray = StreamUtils.compress(profileBytes)
        StreamUtils.writeUInt(outStream, deflatedData.size.toLong(), 4)
        outStream.write(deflatedData)
      }
      else if (Arrays.equals(version, ProfileFormat.VERSION_FLAT))
      {
        // The flat version uses a 2-byte dex count. Each record holds the key length, the method
        // count, the class count, the checksum, the key and then absolute 2-byte method and class
        // indices.
        StreamUtils.writeUInt16(outStream, entries.size)
        for (index: Int in entries.indices)
        {
          val dexEntry: DexProfileEntry = entries[index]
          val keyValue: String = profileKey(ProfileFormat.VERSION_FLAT, dexEntry.apkName,dexEntry.dexName)
          StreamUtils.writeUInt16(
            outStream,
            keyValue.toByteArray(StandardCharsets.UTF_8).size)
          StreamUtils.writeUInt16(outStream, dexEntry.methods.size)
          StreamUtils.writeUInt16(outStream, dexEntry.classes.size)
          StreamUtils.writeUInt(outStream, dexEntry.dexChecksum, 4)
          outStream.write(keyValue.toByteArray(StandardCharsets.UTF_8))
          for ((key, _) in dexEntry.methods)
          {
            StreamUtils.writeUInt16(outStream, key)
          }

          for (classIndex: Int in dexEntry.classes)
          {
            StreamUtils.writeUInt16(outStream, classIndex)
          }
        }
      }
      else
      {
        return false
      }

      return true
    }

    /**
     * Writes the 16 fixed header bytes and the key in the order that parseProfileLines reads them.
     * hotMethodRegionSize is taken from the entry as stored, not counted from methods. If it
     * differs from the bytes writeMethodIndices writes, the size check in buildProfileBytes
     * throws.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeDexHeader(
      dataStream: ByteArrayOutputStream,
      dexProfileData: DexProfileEntry,
      dexKey: String
    )
    {
      StreamUtils.writeUInt16(
        dataStream,
        dexKey.toByteArray(StandardCharsets.UTF_8).size)
      StreamUtils.writeUInt16(dataStream, dexProfileData.classSetSize)
      StreamUtils.writeUInt(dataStream, dexProfileData.hotMethodRegionSize.toLong(), 4)
      StreamUtils.writeUInt(dataStream, dexProfileData.dexChecksum, 4)
      StreamUtils.writeUInt(dataStream, dexProfileData.numMethodIds.toLong(), 4)
      dataStream.write(dexKey.toByteArray(StandardCharsets.UTF_8))
    }

    /**
     * Sets the startup bit at methodIndex and the post-startup bit at methodIndex+numMethodIds,
     * using bit n%8 of byte n/8. The hot flag is ignored here. For example, with 5 methods, method
     * 3 flagged 6 sets bit 3 of byte 0 (0x08) and bit 0 of byte 1 (0x01).
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeClassBitmap(offsetStream: ByteArrayOutputStream, dexProfileData: DexProfileEntry)
    {
      val bitData: ByteArray =
        ByteArray((dexProfileData.numMethodIds *2 + 7 and 7.inv()) / 8)
      for ((methodIndex, methodFlag) in dexProfileData.methods)
      {
        val STARTUP: Int = 2
        if ((methodFlag and STARTUP) != 0)
        {
          bitData[methodIndex / 8] = (bitData[methodIndex / 8].toInt() or (1 shl (methodIndex %8))).toByte()
        }

        val POST_STARTUP: Int = 4
        if ((methodFlag and POST_STARTUP) !=0)
        {
          val pos  = methodIndex + dexProfileData.numMethodIds
          bitData[pos / 8] = (bitData[pos / 8].toInt() or (1 shl (pos %8))).toByte()
        }
      }
      offsetStream.write(bitData)
    }

    /**
     * Writes only methods that have bit 1 set, each as a delta from the previous hot index
     * followed by a 2-byte zero. TreeMap order keeps the deltas from going negative; for example,
     * hot methods 5 and 8 give 5, 0, 3, 0. parseProfileLines reads that zero as an inline cache
     * count.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeMethodIndices(dataStream: ByteArrayOutputStream, dexProfileData: DexProfileEntry)
    {
      var base: Int = 0
      for ((methodIndex, methodFlag) in dexProfileData.methods)
      {
        val HOT: Int = 1
        if ((methodFlag and HOT) == 0)
        {
          continue // Skip method indices without flag.
        }
        StreamUtils.writeUInt16(dataStream, methodIndex - base)
        StreamUtils.writeUInt16(dataStream, 0)
        base = methodIndex
      }
    }

    /**
     * First adds up the expected size of every entry, then uses it as the buffer capacity and
     * checks it at the end. The interleaved version writes each header right before its body.
     * Other versions write all headers and then all bodies, which is the layout parseProfileLines
     * reads.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun buildProfileBytes(dexProfileDataList: Array<DexProfileEntry>, version: ByteArray): ByteArray
    {
      var totalBytes: Int = 0
      for (index: Int in dexProfileDataList.indices)
      {
        val dexProfileData: DexProfileEntry = dexProfileDataList[index]
        val keySize: Int =   profileKey(version,dexProfileData.apkName, dexProfileData.dexName)
          .toByteArray(StandardCharsets.UTF_8).size
        // For example, a 12-byte key, 3 classes, an 8-byte hot region and 5 methods give
        // 16+12+6+8+2 = 44 bytes.
        totalBytes += 16 + keySize + 2 * dexProfileData.classSetSize + dexProfileData.hotMethodRegionSize + (dexProfileData.numMethodIds *2 + 7 and 7.inv()) / 8
      }
      val outStream: ByteArrayOutputStream = ByteArrayOutputStream(totalBytes)


      if (Arrays.equals(version, ProfileFormat.VERSION_COMPRESSED_INTERLEAVED))
      {
        for (index: Int in dexProfileDataList.indices)
        {
          val dexProfileData: DexProfileEntry = dexProfileDataList[index]
          writeDexHeader(
            outStream,
            dexProfileData,
            profileKey(version, dexProfileData.apkName, dexProfileData.dexName))
          writeMethodIndices(outStream, dexProfileData)
          var previousClassIndex: Int = 0
          for (classIndex: Int in dexProfileData.classes)
          {
            StreamUtils.writeUInt16(outStream, classIndex - previousClassIndex)
            previousClassIndex = classIndex
          }

          writeClassBitmap(outStream, dexProfileData)
        }
      }
      else
      {
        for (index: Int in dexProfileDataList.indices)
        {
          val dexProfileData: DexProfileEntry = dexProfileDataList[index]
          writeDexHeader(outStream, dexProfileData, profileKey(version, dexProfileData.apkName, dexProfileData.dexName))
        }
        for (index: Int in dexProfileDataList.indices)
        {
          val dexProfileData: DexProfileEntry = dexProfileDataList[index]
          writeMethodIndices(outStream, dexProfileData)
          var previousClassIndex: Int = 0
          for (classIndex: Int in dexProfileData.classes)
          {
            StreamUtils.writeUInt16(outStream, classIndex - previousClassIndex)
            previousClassIndex = classIndex
          }
          writeClassBitmap(outStream, dexProfileData)
        }
      }

      // A mismatch means classSetSize or hotMethodRegionSize disagrees with the classes or hot
      // methods actually written.
      if (outStream.size() != totalBytes)
      {
        throw IllegalStateException(
          ("The bytes saved do not match expectation. actual="
                  + outStream.size()
                  + " expected="
                  + totalBytes)
        )
      }

      return outStream.toByteArray()
    }

    /**
     * A null view, or null args for a command that needs them, is reported through
     * StateChecks.fail and the method returns. Command 1 reads x, y and animated; 2 reads
     * animated; 3 needs no args. Any other id throws, naming the handler's class.
     */
    @JvmStatic
    fun receiveCommand(handler: ScrollCommandHandler, view: FrameLayout?, commandId: Int, args: ReadableArray?)
    {
      if (view == null)
      {
        StateChecks.fail("Required value was null.")
        return
      }
      when (commandId)
      {
        1 ->
        {
          if (args == null)
          {
            StateChecks.fail("Required value was null.")
            return
          }
          scrollTo(handler, view, args)
        }
        2 ->
        {
          if (args == null)
          {
            StateChecks.fail("Required value was null.")
            return
          }
          val animated = args.getBoolean(0)
          handler.scrollToEnd(view, ScrollToEndCommandData(animated))
        }
        3 -> handler.flashScrollIndicators(view)
        else -> throw IllegalArgumentException("Unsupported command " + commandId + " received by "
                + handler.javaClass.simpleName + ".")
      }
    }

    /**
     * Same dispatch as the numeric overload, keyed by command name. flashScrollIndicators runs
     * even when args is null.
     */
    @JvmStatic
    fun receiveCommand(handler: ScrollCommandHandler, view: FrameLayout?, commandId: String, args: ReadableArray?)
    {
      if (view == null)
      {
        StateChecks.fail("Required value was null.")
        return
      }
      when (commandId)
      {
        "scrollToEnd" ->
        {
          if (args == null)
          {
            StateChecks.fail("Required value was null.")
            return
          }
          val animated = args.getBoolean(0)
          handler.scrollToEnd(view, ScrollToEndCommandData(animated))
        }
        "flashScrollIndicators" -> handler.flashScrollIndicators(view)
        "scrollTo" ->
        {
          if (args == null)
          {
            StateChecks.fail("Required value was null.")
            return
          }
          scrollTo(handler, view, args)
        }
        else -> throw IllegalArgumentException("Unsupported command " + commandId + " received by "
                + handler.javaClass.simpleName + ".")
      }
    }

    /**
     * The coordinates arrive as doubles in index 0 and 1 and are converted to pixels, then rounded
     * with Math.round, so 20.5 becomes 21. Index 2 holds the animated flag.
     */
    @JvmStatic
    fun scrollTo(handler: ScrollCommandHandler, view: Any, args: ReadableArray)
    {
      val destX = Math.round(PixelConversion.toPixels(args.getDouble(0).toFloat()))
      val destY = Math.round(PixelConversion.toPixels(args.getDouble(1).toFloat()))
      val animated = args.getBoolean(2)
      handler.scrollTo(view, ScrollToCommandData(destX, destY, animated))
    }

    /**
     * On API 26 and up this only delegates to TooltipApi26. Below that, a pending handler anchored
     * to this view is cleared first. Null or empty text hides this view's active tooltip and
     * removes its long-click and hover listeners. Any other text constructs a new TooltipHandler
     * for the view, and its reference is not kept.
     */
    @JvmStatic
    fun setTooltipText(view: View, text: CharSequence?)
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        TooltipApi26.setTooltipText(view, text)
        return
      }
      val pending = TooltipHandler.pendingHandler
      if (pending != null && pending.anchor === view)
      {
        TooltipHandler.setPendingHandler(null)
      }
      if (TextUtils.isEmpty(text))
      {
        val active = TooltipHandler.activeHandler
        if (active != null && active.anchor === view)
        {
          active.hide()
        }
        view.setOnLongClickListener(null)
        view.isLongClickable = false
        view.setOnHoverListener(null)
        return
      }
      TooltipHandler(view, text)
    }

    /**
     * Splits a path into a root and its segments. For example, "//server/share/rest" gives root
     * "//server/share/", "/usr/lib" gives "/" plus usr and lib, "C:/x" gives "C:/", "C:" is all
     * root, and a relative path has an empty root. A trailing separator yields an empty last
     * segment.
     */
    @JvmStatic
    fun filePathComponents(file: File): FilePathComponents
    {
      val path = file.path
      val separatorChar = File.separatorChar
      val firstSeparator = path.indexOf(separatorChar, 0)
      // length of the root part of the path (drive, UNC share or leading separator)
      val rootLength: Int
      if (firstSeparator == 0)
      {
        if (path.length > 1 && path[1] == separatorChar)
        {
          // For a path that starts with two separators, the root runs through the separator after
          // the second name. Without a separator after the first name, only the first separator
          // counts as root.
          val shareSeparator = path.indexOf(separatorChar, 2)
          if (shareSeparator >= 0)
          {
            val folderSeparator = path.indexOf(separatorChar, shareSeparator + 1)
            if (folderSeparator >= 0)
            {
              rootLength = folderSeparator + 1
            }
            else
            {
              rootLength = path.length
            }
          }
          else
          {
            rootLength = 1
          }
        }
        else
        {
          rootLength = 1
        }
      }
      else if (firstSeparator > 0 && path[firstSeparator - 1] == ':')
      {
        rootLength = firstSeparator + 1
      }
      else if (firstSeparator == -1 && path.endsWith(':'))
      {
        rootLength = path.length
      }
      else
      {
        rootLength = 0
      }
      val rootPart = path.substring(0, rootLength)
      val subPath = path.substring(rootLength)
      val segments: List<File>
      if (subPath.length == 0)
      {
        segments = emptyList()
      }
      else
      {
        segments = subPath.split(separatorChar).map { File(it) }
      }
      return FilePathComponents(File(rootPart), segments)
    }

    /**
     * Splits a qualified name into its parent and its last segment, so a.b.C becomes package a.b
     * and class C.
     */
    @JvmStatic
    fun topLevelClassId(fqName: QualifiedName): ClassIdentifier
    {
      return ClassIdentifier(fqName.parent(), fqName.unsafe.shortName())
    }

    /**
     * Error types are returned as they are, without wrapping.
     */
    @JvmStatic
    fun withAbbreviation(type: SimpleTypeInfo, abbreviation: SimpleTypeInfo): SimpleTypeInfo
    {
      if (ErrorTypes.isError(type))
      {
        return type
      }
      return AbbreviatedTypeInfo(type, abbreviation)
    }

    /**
     * An already enhanced type is unwrapped to its origin first, so enhancements never nest. A
     * null enhancement, or one equal to the type, returns the type unchanged. Types that are
     * neither simple nor flexible go to WhenBranches.noBranchMatched, and null is returned if that
     * call returns.
     */
    @JvmStatic
    fun wrapEnhancement(type: UnwrappedTypeInfo, enhancement: TypeInfo?): UnwrappedTypeInfo?
    {
      if (type is EnhancedTypeInfo)
      {
        return wrapEnhancement(type.getOrigin(), enhancement)
      }
      var result: UnwrappedTypeInfo? = type
      if (enhancement != null && enhancement != type)
      {
        if (type is SimpleTypeInfo)
        {
          return EnhancedSimpleTypeInfo(type, enhancement)
        }
        if (type is FlexibleTypeInfo)
        {
          return EnhancedFlexibleTypeInfo(type, enhancement)
        }
        WhenBranches.noBranchMatched()
        result = null
      }
      return result
    }

    /**
     * Always throws IllegalArgumentException. Index 1 and 2 report parameter companionObject, 3
     * reports memberDescriptor, and any other index reports propertyDescriptor. The method name is
     * chosen the same way: index 1, 2 and 3 each have their own name, and every other index uses
     * isPropertyWithBackingFieldInOuterClass.
     */
    @JvmStatic
    fun reportNullArgument(index: Int)
    {
      val args = arrayOfNulls<Any>(3)
      if (index != 1 && index != 2)
      {
        if (index != 3)
        {
          args[0] = "propertyDescriptor"
        }
        else
        {
          args[0] = "memberDescriptor"
        }
      }
      else
      {
        args[0] = "companionObject"
      }
      args[1] = "kotlin/reflect/jvm/internal/impl/load/java/DescriptorsJvmAbiUtil"
      if (index != 1)
      {
        if (index != 2)
        {
          if (index != 3)
          {
            args[2] = "isPropertyWithBackingFieldInOuterClass"
          }
          else
          {
            args[2] = "hasJvmFieldAnnotation"
          }
        }
        else
        {
          args[2] = "isMappedIntrinsicCompanionObject"
        }
      }
      else
      {
        args[2] = "isClassCompanionObjectWithBackingFieldsInOuter"
      }
      val message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", *args)
      throw IllegalArgumentException(message)
    }

    /**
     * Returns true at the first character with code 128 or above, or the first letter. "a" gives
     * true, "123_" gives false, and an empty string gives false.
     */
    @JvmStatic
    fun containsNonAsciiOrLetter(text: String): Boolean
    {
      for (i in 0 until text.length)
      {
        val ch = text[i]
        if (ch.code >= 128 || Character.isLetter(ch))
        {
          return true
        }
      }
      return false
    }

    /**
     * Converts each pixel value of the rectangle to dip separately, under the keys x, y, width and
     * height.
     */
    @JvmStatic
    fun rectToMap(rect: Rect): WritableMap
    {
      val map = Arguments.createMap()
      map.putDouble("x", PixelConversion.toDip(rect.left).toDouble())
      map.putDouble("y", PixelConversion.toDip(rect.top).toDouble())
      map.putDouble("width", PixelConversion.toDip(rect.width()).toDouble())
      map.putDouble("height", PixelConversion.toDip(rect.height()).toDouble())
      return map
    }

    /**
     * Pairs type parameters by position. zip stops at the shorter list, so extra parameters on
     * either side are dropped. If two constructors are equal, toMap keeps the last projection. The
     * integer 1 is passed to TypeSubstitutionInfo as it stands.
     */
    @JvmStatic
    fun createSubstitution(from: ClassDescriptorInfo, to: ClassDescriptorInfo): TypeSubstitutionInfo
    {
      val fromConstructors = from.getDeclaredTypeParameters().map { it.getTypeConstructor() }
      val toProjections = to.getDeclaredTypeParameters().map { TypeProjectionInfo(it.getDefaultType()) }
      val map = fromConstructors.zip(toProjections).toMap()
      return TypeSubstitutionInfo(1, map)
    }

    /**
     * Works only below Android P and otherwise returns false. A tracker is created on first use
     * and stored in the view's tag. An event that was already handled, checked by identity through
     * the weak reference, returns false. When a captured view exists but is gone, detached or has
     * no listeners, the method returns true.
     */
    @JvmStatic
    fun dispatchUnhandledKeyEventBeforeHierarchy(view: View, event: KeyEvent): Boolean
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
      {
        var tracker = view.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyEventTracker?
        var reference: WeakReference<*>? = null
        if (tracker == null)
        {
          tracker = UnhandledKeyEventTracker()
          view.setTag(R.id.tag_unhandled_key_event_manager, tracker)
        }
        val lastEvent = tracker.lastDispatchedEvent
        if (lastEvent == null || lastEvent.get() !== event)
        {
          tracker.lastDispatchedEvent = WeakReference(event)
          if (tracker.capturedKeys == null)
          {
            tracker.capturedKeys = SparseArray()
          }
          val capturedKeys = tracker.capturedKeys
          // ACTION_UP ends the capture, so the key's entry is removed as it is read.
          if (event.action == KeyEvent.ACTION_UP)
          {
            // Only ACTION_UP removes the entry. For other actions, the lookup below reads the
            // entry without removing it.
            val indexOfKey = capturedKeys.indexOfKey(event.keyCode)
            if (indexOfKey >= 0)
            {
              reference = capturedKeys.valueAt(indexOfKey)
              capturedKeys.removeAt(indexOfKey)
            }
          }
          if (reference == null)
          {
            reference = capturedKeys.get(event.keyCode)
          }
          if (reference != null)
          {
            val target = reference.get() as View?
            if (target != null && target.isAttachedToWindow)
            {
              val listeners = target.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
              if (listeners != null)
              {
                val last = listeners.size - 1
                if (last >= 0)
                {
                  Objects.requireNonNull(listeners[last])
                  ArgChecks.failCast()
                  return false
                }
              }
            }
            return true
          }
        }
      }
      return false
    }

    /**
     * Returns false when component is null. From Android P on, it defers to
     * component.superDispatchKeyEvent. For an Activity it runs onUserInteraction, offers the menu
     * key to the action bar, then tries the window, then the decor view hook, and finally
     * event.dispatch. A Dialog's own key listener runs first. Any other callback tries root and
     * then the component.
     */
    @JvmStatic
    fun dispatchKeyEvent(component: KeyDispatchComponent?, root: View?, callback: Window.Callback?, event: KeyEvent): Boolean
    {
      var handled = false
      if (component != null)
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
          return component.superDispatchKeyEvent(event)
        }
        // Starts as true, so when the window or the decor view hook consumes the key, true is
        // returned without calling event.dispatch.
        var result = true
        if (callback is Activity)
        {
          // The action bar gets the menu key before the window does.
          callback.onUserInteraction()
          val window = callback.window
          if (window.hasFeature(Window.FEATURE_ACTION_BAR))
          {
            val actionBar: ActionBar? = callback.actionBar
            if (event.keyCode == KeyEvent.KEYCODE_MENU && actionBar != null)
            {
              // The reflective lookup runs once per process. If it fails, onMenuKeyEventMethod
              // stays null and the action bar is skipped from then on.
              if (!menuKeyMethodLooked)
              {
                try
                {
                  onMenuKeyEventMethod = actionBar.javaClass.getMethod("onMenuKeyEvent", KeyEvent::class.java)
                }
                catch (e: NoSuchMethodException)
                {
                }
                menuKeyMethodLooked = true
              }
              val method = onMenuKeyEventMethod
              if (method != null)
              {
                try
                {
                  val value = method.invoke(actionBar, event)
                  // A non-null result is read as a Boolean. A failed invoke leaves handled false,
                  // and the event goes on to the window.
                  if (value != null)
                  {
                    handled = value as Boolean
                  }
                }
                catch (e: IllegalAccessException)
                {
                }
                catch (e: InvocationTargetException)
                {
                }
              }
              if (handled)
              {
                return result
              }
            }
          }
          if (!window.superDispatchKeyEvent(event))
          {
            val decorView = window.decorView
            if (!ViewKeyCompat.dispatchBeforeCallback(decorView, event))
            {
              result = event.dispatch(callback, if (decorView != null) decorView.keyDispatcherState else null,
                callback)
            }
          }
          return result
        }
        if (callback is Dialog)
        {
          // The private listener field is looked up and made accessible only once. If it is
          // missing, the dialog is treated as having no listener.
          if (!dialogListenerLooked)
          {
            try
            {
              val field = Dialog::class.java.getDeclaredField("mOnKeyListener")
              dialogOnKeyListenerField = field
              field.isAccessible = true
            }
            catch (e: NoSuchFieldException)
            {
            }
            dialogListenerLooked = true
          }
          val field = dialogOnKeyListenerField
          val listener: DialogInterface.OnKeyListener?
          if (field != null)
          {
            listener = try
            {
              field.get(callback) as DialogInterface.OnKeyListener?
            }
            catch (e: IllegalAccessException)
            {
              null
            }
          }
          else
          {
            listener = null
          }
          // A listener that consumes the key skips the window, and the method returns true. The
          // window is forced non-null here.
          if (listener == null || !listener.onKey(callback, event.keyCode, event))
          {
            val window = callback.window!!
            if (!window.superDispatchKeyEvent(event))
            {
              val decorView = window.decorView
              if (!ViewKeyCompat.dispatchBeforeCallback(decorView, event))
              {
                result = event.dispatch(callback, if (decorView != null) decorView.keyDispatcherState else null,
                  callback)
              }
            }
          }
          return result
        }
        // && binds tighter than ||, so a null root leaves only component.superDispatchKeyEvent to
        // decide.
        if (root != null && ViewKeyCompat.dispatchBeforeCallback(root, event) || component.superDispatchKeyEvent(event))
        {
          return true
        }
      }
      return false
    }

    @JvmStatic
    @Synchronized
    fun loadStaticWebp()
    {
      if (!webpLoaded)
      {
        NativeLoader.loadLibrary("static-webp")
        webpLoaded = true
      }
    }

    @JvmStatic
    fun enumEntriesOf(entries: Array<out Enum<*>>): EnumEntryList
    {
      return EnumEntryList(entries)
    }

    /**
     * Package parts are separated by "/" in the name. The last slash is searched only before the
     * first backtick, so a slash inside a quoted part stays in the relative name. Backticks are
     * removed. For example, "kotlin/collections/Map.Entry" gives package "kotlin.collections" and
     * relative name "Map.Entry". Without a slash, the package is empty.
     */
    @JvmStatic
    fun classIdFromString(name: String, isLocal: Boolean): ClassIdentifier
    {
      val backtick = name.indexOf('`')
      val lastSlash = name.lastIndexOf("/", if (backtick == -1) name.length else backtick)
      var packageName = ""
      val relativeName: String
      if (lastSlash == -1)
      {
        relativeName = name.replace("`", "")
      }
      else
      {
        packageName = name.substring(0, lastSlash).replace('/', '.')
        relativeName = name.substring(lastSlash + 1).replace("`", "")
      }
      return ClassIdentifier(QualifiedName(packageName), QualifiedName(relativeName), isLocal)
    }

    /**
     * Resolves the name at index and its local flag from the same table entry.
     */
    @JvmStatic
    fun getClassId(nameTable: NameTable, index: Int): ClassIdentifier
    {
      return classIdFromString(nameTable.getQualifiedClassName(index), nameTable.isLocalClassName(index))
    }

    /**
     * Matches by exact class equality, so subclasses get null here. java.lang.Long.TYPE matches
     * only the primitive long, not the boxed Long. Any::class.java is java.lang.Object, so only a
     * declared Object type maps to ANY.
     */
    @JvmStatic
    fun exactConverterType(type: Class<*>): ConverterType?
    {
      if (type == Unit::class.java)
      {
        return ConverterTypes.UNIT
      }
      if (type == Bundle::class.java)
      {
        return ConverterTypes.BUNDLE
      }
      if (type == IntArray::class.java)
      {
        return ConverterTypes.INT_ARRAY
      }
      if (type == FloatArray::class.java)
      {
        return ConverterTypes.FLOAT_ARRAY
      }
      if (type == DoubleArray::class.java)
      {
        return ConverterTypes.DOUBLE_ARRAY
      }
      if (type == BooleanArray::class.java)
      {
        return ConverterTypes.BOOLEAN_ARRAY
      }
      if (type == ByteArray::class.java)
      {
        return ConverterTypes.BYTE_ARRAY
      }
      if (type == URI::class.java)
      {
        return ConverterTypes.JAVA_URI
      }
      if (type == URL::class.java)
      {
        return ConverterTypes.URL
      }
      if (type == Uri::class.java)
      {
        return ConverterTypes.URI
      }
      if (type == File::class.java)
      {
        return ConverterTypes.FILE
      }
      if (type == Pair::class.java)
      {
        return ConverterTypes.PAIR
      }
      if (type == java.lang.Long.TYPE)
      {
        return ConverterTypes.LONG
      }
      if (type == ValueSpec::class.java)
      {
        return ConverterTypes.VALUE_SPEC
      }
      if (type == JavaScriptArrayBuffer::class.java)
      {
        return ConverterTypes.JS_ARRAY_BUFFER
      }
      if (type == ArrayBuffer::class.java)
      {
        return ConverterTypes.ARRAY_BUFFER
      }
      if (type == NativeArrayBuffer::class.java)
      {
        return ConverterTypes.NATIVE_ARRAY_BUFFER
      }
      if (type == Any::class.java)
      {
        return ConverterTypes.ANY
      }
      return null
    }

    @JvmStatic
    fun enhancementOf(type: TypeInfo): TypeInfo?
    {
      if (type is EnhancedTypeInfo)
      {
        return type.getEnhancement()
      }
      return null
    }

    /**
     * The first matching supertype wins, so a class that is both a Map and a Collection gets MAP.
     * Array<Any>::class.java is Object[], which by array covariance matches any array with
     * reference elements. A Record gets RecordConverterType only when typeSource is given.
     * Anything unmatched falls back to UNIT.
     */
    @JvmStatic
    fun assignableConverterType(type: Class<*>, typeSource: RecordTypeSource?): ConverterType
    {
      if (Map::class.java.isAssignableFrom(type))
      {
        return ConverterTypes.MAP
      }
      if (Enum::class.java.isAssignableFrom(type))
      {
        return ConverterTypes.ENUM
      }
      if (Record::class.java.isAssignableFrom(type))
      {
        if (typeSource != null)
        {
          return RecordConverterType(typeSource)
        }
        return ConverterTypes.RECORD
      }
      if (ConvertibleValue::class.java.isAssignableFrom(type))
      {
        return ConverterTypes.CONVERTIBLE_VALUE
      }
      if (DescribedValue::class.java.isAssignableFrom(type))
      {
        return ConverterTypes.DESCRIBED_VALUE
      }
      if (Array<Any>::class.java.isAssignableFrom(type))
      {
        return ConverterTypes.OBJECT_ARRAY
      }
      if (Collection::class.java.isAssignableFrom(type))
      {
        return ConverterTypes.COLLECTION
      }
      return ConverterTypes.UNIT
    }

    @JvmStatic
    fun getName(nameTable: NameTable, index: Int): SimpleName
    {
      return SimpleName.fromString(nameTable.getString(index))
    }

    /**
     * A property requires isConst, and a null value throws. Interface properties are looked up in
     * the nested DefaultImpls class. A const property in a package with a facade is looked up by
     * the facade's dotted name. Fields of a class or enum companion object, or of an interface or
     * annotation companion when moved, come from the outer class's binary source. Package parts
     * use the known class or a lookup, and every other case returns null.
     */
    @JvmStatic
    fun findSpecialCaseContainerClass(
      container: ProtoContainerInfo,
      property: Boolean,
      field: Boolean,
      isConst: Boolean?,
      isMovedFromInterfaceCompanion: Boolean,
      finder: ClassFinderInfo,
      version: MetadataVersionInfo): BinaryClassInfo?
    {
      val source = container.source
      if (property)
      {
        if (isConst == null)
        {
          throw IllegalStateException("isConst should not be null for property (container=$container)")
        }
        if (container is ClassProtoContainer)
        {
          if (container.kind == ProtoClassKind.INTERFACE)
          {
            return ClassFinderLookup.findKotlinClass(finder, container.classId.createNestedClassId(SimpleName.identifier("DefaultImpls")), version)
          }
        }
        if (isConst && container is PackageProtoContainer)
        {
          val packageSource = source as? PackagePartSourceInfo
          val facadeName: JvmClassNameInfo? = packageSource?.facadeClassName
          if (facadeName != null)
          {
            // The internal name uses "/" between package parts; for example, "a/b/FooKt" becomes
            // "a.b.FooKt". It is then split into parent and short name so it can be rebuilt for
            // the finder, with no package prefix at the root.
            val qualified = QualifiedName(facadeName.getInternalName().replace('/', '.'))
            val parent = qualified.parent()
            val shortName = qualified.unsafe.shortName()
            val unsafe = QualifiedName.topLevel(shortName).unsafe
            val nestedName = unsafe.fqName.replace('.', '$')
            val found = finder.findKotlinClassOrContent(if (!parent.unsafe.isRoot()) "$parent.$nestedName" else nestedName)
            return if (found != null) found.kotlinJvmBinaryClass else null
          }
        }
      }
      if (field && container is ClassProtoContainer)
      {
        if (container.kind == ProtoClassKind.COMPANION_OBJECT)
        {
          val outer = container.outerClass
          if (outer != null)
          {
            val kind = outer.kind
            if (kind == ProtoClassKind.CLASS || kind == ProtoClassKind.ENUM_CLASS
              || isMovedFromInterfaceCompanion && (kind == ProtoClassKind.INTERFACE || kind == ProtoClassKind.ANNOTATION_CLASS))
            {
              val outerSource = outer.source as? BinarySourceInfo
              if (outerSource != null)
              {
                return outerSource.binaryClass
              }
              return null
            }
          }
        }
      }
      if (container is PackageProtoContainer && source is PackagePartSourceInfo)
      {
        val known = source.knownJvmBinaryClass
        return if (known == null) ClassFinderLookup.findKotlinClass(finder, source.getClassId(), version) else known
      }
      return null
    }

    /**
     * Binary-searches the sorted hashes. A negative result is returned as it is, as the encoded
     * insertion point. On a hash match, it scans forward and then backward through equal hashes
     * for an equal key. A miss returns ~end, so for hashes [3, 5, 5, 5, 9] and an absent key with
     * hash 5, it returns ~4 = -5. An out-of-range index means the arrays changed during the
     * search, and it is rethrown as ConcurrentModificationException.
     */
    @JvmStatic
    fun indexOfKey(map: HashArrayMap, key: Any?, hash: Int): Int
    {
      val size = map.size
      if (size == 0)
      {
        return -1
      }
      val index: Int
      try
      {
        index = ArraySearch.binarySearch(size, hash, map.hashes)
      }
      catch (e: IndexOutOfBoundsException)
      {
        throw ConcurrentModificationException()
      }
      if (index < 0 || key == map.keys[index])
      {
        return index
      }
      // search forward and backward among entries with the same hash
      var end = index + 1
      while (end < size && map.hashes[end] == hash)
      {
        if (key == map.keys[end])
        {
          return end
        }
        end++
      }
      var i = index - 1
      while (i >= 0 && map.hashes[i] == hash)
      {
        if (key == map.keys[i])
        {
          return i
        }
        i--
      }
      return end.inv()
    }

    @JvmStatic
    fun inheritEnhancement(type: UnwrappedTypeInfo, origin: TypeInfo): UnwrappedTypeInfo?
    {
      return wrapEnhancement(type, enhancementOf(origin))
    }

    /**
     * Built lazily without a lock, so two threads may each build one, and the last assignment
     * stays. If any of the four Class methods is missing, all four handles are null.
     */
    @JvmStatic
    fun getReflectionCache(): ReflectionCache
    {
      val cached = reflectionInfo
      if (cached == null)
      {
        val created: ReflectionCache = try
        {
          ReflectionCache(Class::class.java.getMethod("isSealed"),
            Class::class.java.getMethod("getPermittedSubclasses"), Class::class.java.getMethod("isRecord"),
            Class::class.java.getMethod("getRecordComponents"), 10)
        }
        catch (e: NoSuchMethodException)
        {
          ReflectionCache(null, null, null, null, 10)
        }
        reflectionInfo = created
        return created
      }
      return cached
    }

    /**
     * Only these three event names count as exits. Null and every other name give false.
     */
    @JvmStatic
    fun isPointerExitEvent(eventName: String?): Boolean
    {
      return when (eventName)
      {
        "topPointerLeave", "topPointerUp", "topPointerOut" -> true
        else -> false
      }
    }

    @JvmStatic
    fun isPointerEventEnabled(view: View?, eventType: PointerEventType): Boolean
    {
      if (view != null)
      {
        // Cancel, click, down and up events are always enabled. Any other type needs the bit of its
        // ordinal set in the view's R.id.pointer_events tag, so ordinal 7 needs 0x80. A null view
        // counts as enabled.
        if (eventType != PointerEventType.CANCEL && eventType != PointerEventType.CANCEL_CAPTURE
          && eventType != PointerEventType.CLICK && eventType != PointerEventType.CLICK_CAPTURE
          && eventType != PointerEventType.DOWN && eventType != PointerEventType.DOWN_CAPTURE
          && eventType != PointerEventType.UP && eventType != PointerEventType.UP_CAPTURE)
        {
          // the tag holds a bit mask of enabled pointer event types
          val mask = view.getTag(R.id.pointer_events) as? Int
          // A tag that is missing or not an Int disables every event type outside the
          // always-enabled group.
          if (mask == null || (mask and (1 shl eventType.ordinal)) == 0)
          {
            return false
          }
        }
      }
      return true
    }

    /**
     * Tries three forms in order: the definitely-not-null form, then an intersection with each
     * member made not-null, then a plain non-nullable copy of the type.
     */
    @JvmStatic
    fun makeNotNull(type: UnwrappedTypeInfo, useCorrectedNullability: Boolean): UnwrappedTypeInfo
    {
      val definitelyNotNull = TypeHelpers.makeDefinitelyNotNull(type, useCorrectedNullability)
      if (definitelyNotNull != null)
      {
        return definitelyNotNull
      }
      val intersection = makeIntersectionNotNull(type)
      if (intersection != null)
      {
        return intersection
      }
      return type.makeNullableAsSpecified(false)
    }

    /**
     * Handles only intersection constructors. Each nullable member is made not-null through
     * makeNotNull, which can recurse. If no member changed, null is returned so makeNotNull falls
     * back.
     */
    @JvmStatic
    fun makeIntersectionNotNull(type: UnwrappedTypeInfo): SimpleTypeInfo?
    {
      val intersection = type.getConstructor() as? IntersectionConstructorInfo
      if (intersection != null)
      {
        var changed = false
        val newTypes = intersection.intersectedTypes.map { supertype ->
          if (TypeNullability.isNullable(supertype))
          {
            changed = true
            makeNotNull(supertype.unwrap(), false)
          }
          else
          {
            supertype
          }
        }
        val newConstructor: IntersectionConstructorInfo?
        if (!changed)
        {
          newConstructor = null
        }
        else
        {
          // The alternative type is made not-null too, but only when it is nullable. A null
          // alternative stays null.
          var alternative: TypeInfo? = intersection.alternative
          if (alternative != null)
          {
            if (TypeNullability.isNullable(alternative))
            {
              alternative = makeNotNull(alternative.unwrap(), false)
            }
          }
          else
          {
            alternative = null
          }
          // LinkedHashSet keeps the member order and drops duplicates that making types not-null
          // can create, such as A? and A both becoming A.
          val set = LinkedHashSet(newTypes)
          newConstructor = IntersectionConstructorInfo(set)
          newConstructor.alternative = alternative
        }
        if (newConstructor != null)
        {
          return newConstructor.createType()
        }
      }
      return null
    }

  }}
