/*
 * Robolectric tests that pin down how AppUtils picks converter types, searches a hash array,
 * splits file paths and classifies strings. Most tests feed a table of inputs through one AppUtils
 * call and compare the whole result list, so a mismatch shows every position at once.
 */
package unnamed

import android.net.Uri
import android.os.Bundle
import expo.modules.kotlin.jni.ArrayBuffer
import expo.modules.kotlin.jni.JavaScriptArrayBuffer
import expo.modules.kotlin.jni.NativeArrayBuffer
import expo.modules.kotlin.records.Record
import java.io.File
import java.net.URI
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConvertersTest
{
  @Test
  fun exactConverterTypeOfExactClassesOnly()
  {
    val types = listOf(Unit::class.java, Bundle::class.java, IntArray::class.java, FloatArray::class.java, DoubleArray::class.java,
      BooleanArray::class.java, ByteArray::class.java, URI::class.java, URL::class.java, Uri::class.java, File::class.java, Pair::class.java,
      java.lang.Long.TYPE, ValueSpec::class.java, JavaScriptArrayBuffer::class.java, ArrayBuffer::class.java,
      NativeArrayBuffer::class.java, Any::class.java)
    val expected = listOf(ConverterTypes.UNIT, ConverterTypes.BUNDLE, ConverterTypes.INT_ARRAY,
      ConverterTypes.FLOAT_ARRAY, ConverterTypes.DOUBLE_ARRAY, ConverterTypes.BOOLEAN_ARRAY, ConverterTypes.BYTE_ARRAY,
      ConverterTypes.JAVA_URI, ConverterTypes.URL, ConverterTypes.URI, ConverterTypes.FILE, ConverterTypes.PAIR,
      ConverterTypes.LONG, ConverterTypes.VALUE_SPEC, ConverterTypes.JS_ARRAY_BUFFER, ConverterTypes.ARRAY_BUFFER,
      ConverterTypes.NATIVE_ARRAY_BUFFER, ConverterTypes.ANY)
    // Matching is by exact class: java.net.URI maps to JAVA_URI, android.net.Uri maps to URI, and
    // the primitive long class maps to LONG.
    assertEquals(expected, types.map { AppUtils.exactConverterType(it) })
    // boxed Long; a File subclass
    assertNull(AppUtils.exactConverterType(java.lang.Long::class.java))
    assertNull(AppUtils.exactConverterType(object : File("x") {}.javaClass))
  }

  @Test
  fun assignableConverterTypeByKind()
  {
    fun converter(type: Class<*>, source: RecordTypeSource? = null): ConverterType
    {
      return AppUtils.assignableConverterType(type, source)
    }
    // Kinds are found by assignability: a HashMap counts as a map, an ArrayList as a collection,
    // and TimeUnit as an enum.
    assertSame(ConverterTypes.MAP, converter(HashMap::class.java))
    assertSame(ConverterTypes.ENUM, converter(TimeUnit::class.java))
    val source = RecordTypeSource()
    // With a source, the record kind becomes a new RecordConverterType that holds that same
    // source; without one, the shared RECORD comes back.
    assertSame(source, (converter(Record::class.java, source) as RecordConverterType).typeSource)
    assertSame(ConverterTypes.RECORD, converter(Record::class.java))
    assertSame(ConverterTypes.CONVERTIBLE_VALUE, converter(ConvertibleValue::class.java))
    assertSame(ConverterTypes.DESCRIBED_VALUE, converter(DescribedValue::class.java))
    assertSame(ConverterTypes.OBJECT_ARRAY, converter(Array<String>::class.java))
    assertSame(ConverterTypes.COLLECTION, converter(ArrayList::class.java))
    // A class that is none of these kinds, such as IntArray, gives UNIT.
    assertSame(ConverterTypes.UNIT, converter(IntArray::class.java))
  }

  @Test
  fun indexOfKeyAmongEqualHashes()
  {
    val map = HashArrayMap(5, intArrayOf(5, 7, 7, 7, 9), arrayOf("a", "b", "c", "d", "e"))
    // hash 7 is first found at 2
    val keys = listOf("e" to 9, "b" to 7, "d" to 7, "z" to 7, "z" to 6)
    // Hash 9 is found directly at index 4. For hash 7 the search lands on 2 and looks both ways,
    // finding b at 1 and d at 3. A key missing from the run of hash 7 gives the inverted slot
    // after the run, 4, which is -5. An absent hash gives the binary search's -2.
    assertEquals(listOf(4, 1, 3, -5, -2), keys.map { AppUtils.indexOfKey(map, it.first, it.second) })
    // An empty map gives -1, which is the inverted insertion point 0.
    assertEquals(-1, AppUtils.indexOfKey(HashArrayMap(0, intArrayOf(), arrayOf()), "a", 5))
    // arrays shorter than size
    assertThrows(ConcurrentModificationException::class.java) { AppUtils.indexOfKey(HashArrayMap(3, intArrayOf(1), arrayOf("a")), "b", 2) }
  }

  @Test
  fun filePathComponentsSplitRoot()
  {
    fun parts(path: String): List<String>
    {
      // java.io.File on Unix folds "//" into "/": getPath hands the call the path as written
      val parts = AppUtils.filePathComponents(object : File(path)
      {
        override fun getPath(): String
        {
          return path
        }
      })
      return (listOf(parts.root) + parts.segments).map { it.path }
    }
    // A relative path gets an empty root, while an absolute path keeps "/" as its root.
    assertEquals(listOf("", "a", "b"), parts("a/b"))
    assertEquals(listOf("/", "a", "b"), parts("/a/b"))
    // the root "//server/share/" (its File folds to "/server/share")
    assertEquals(listOf("/server/share", "dir"), parts("//server/share/dir"))
    // A doubled separator inside a path leaves an empty segment, and a bare root has no segments.
    assertEquals(listOf("", "a", "", "b"), parts("a//b"))
    assertEquals(listOf("/"), parts("/"))
  }

  @Test
  fun containsNonAsciiOrLetter()
  {
    assertFalse(AppUtils.containsNonAsciiOrLetter("1-2 !"))
    // Any ASCII letter or any non-ASCII character counts; digits, punctuation and spaces do not.
    assertTrue(AppUtils.containsNonAsciiOrLetter("12a"))
    // a non-ASCII digit
    assertTrue(AppUtils.containsNonAsciiOrLetter("1\u0660"))
  }
}
