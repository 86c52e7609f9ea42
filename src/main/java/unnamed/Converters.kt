/*
 * Holds the converter tokens, a type helper, a search over sorted hashes and the result of
 * splitting a path. Only RecordConverterType carries data: the RecordTypeSource it was built with.
 * The other tokens are plain instances that are compared by identity. ArraySearch works over the
 * sorted hash array of a HashArrayMap, where equal hashes sit next to each other.
 */
package unnamed

import java.io.File

// The converters that the Expo converter choice hands out. Each instance stands for one converter.
open class ConverterType

class RecordTypeSource

class RecordConverterType(val typeSource: RecordTypeSource) : ConverterType()

class ValueSpec

interface DescribedValue

interface ConvertibleValue

object ConverterTypes
{
  // ConverterType has no equals override, so each field equals only itself and no two fields are
  // ever equal.
  @JvmField val UNIT: ConverterType = ConverterType()
  @JvmField val BYTE_ARRAY: ConverterType = ConverterType()
  @JvmField val CONVERTIBLE_VALUE: ConverterType = ConverterType()
  @JvmField val BUNDLE: ConverterType = ConverterType()
  @JvmField val FLOAT_ARRAY: ConverterType = ConverterType()
  @JvmField val PAIR: ConverterType = ConverterType()
  @JvmField val INT_ARRAY: ConverterType = ConverterType()
  @JvmField val URI: ConverterType = ConverterType()
  @JvmField val DESCRIBED_VALUE: ConverterType = ConverterType()
  @JvmField val COLLECTION: ConverterType = ConverterType()
  @JvmField val DOUBLE_ARRAY: ConverterType = ConverterType()
  @JvmField val JS_ARRAY_BUFFER: ConverterType = ConverterType()
  @JvmField val ANY: ConverterType = ConverterType()
  @JvmField val RECORD: ConverterType = ConverterType()
  @JvmField val BOOLEAN_ARRAY: ConverterType = ConverterType()
  @JvmField val FILE: ConverterType = ConverterType()
  @JvmField val NATIVE_ARRAY_BUFFER: ConverterType = ConverterType()
  @JvmField val JAVA_URI: ConverterType = ConverterType()
  @JvmField val LONG: ConverterType = ConverterType()
  @JvmField val VALUE_SPEC: ConverterType = ConverterType()
  @JvmField val ARRAY_BUFFER: ConverterType = ConverterType()
  @JvmField val URL: ConverterType = ConverterType()
  @JvmField val MAP: ConverterType = ConverterType()
  @JvmField val ENUM: ConverterType = ConverterType()
  @JvmField val OBJECT_ARRAY: ConverterType = ConverterType()
}

object TypeHelpers
{
  // Only a type parameter's type can be made definitely not-null; in this model that is its not-null
  // form. Any other type gives null.
  @JvmStatic
  fun makeDefinitelyNotNull(type: UnwrappedTypeInfo, useCorrected: Boolean): UnwrappedTypeInfo?
  {
    // A flexible type also passes when its lower bound's constructor is a type parameter, and then
    // both of its bounds lose the nullable mark.
    if (type.getConstructor() is ClassDescriptorInfo.TypeParameter)
    {
      return type.makeNullableAsSpecified(false)
    }
    return null
  }
}

class HashArrayMap(val size: Int, val hashes: IntArray, val keys: Array<Any?>)

object ArraySearch
{
  // Returns the index of value among the first size entries of the sorted array, or the inverted
  // insertion point when it is absent.
  @JvmStatic
  fun binarySearch(size: Int, value: Int, array: IntArray): Int
  {
    var low = 0
    var high = size - 1
    while (low <= high)
    {
      // The unsigned shift halves the sum without going negative, even when low + high overflows
      // Int.
      val middle = (low + high) ushr 1
      val middleValue = array[middle]
      if (middleValue < value)
      {
        low = middle + 1
      }
      else if (middleValue > value)
      {
        high = middle - 1
      }
      else
      {
        return middle
      }
    }
    // Example: with size 3 over [5, 7, 9], the value 8 ends with low 2 and gives -3, and inv()
    // turns it back into the insertion point. With size 0 the loop is skipped and -1 comes back.
    // Among equal values, any one of them may be hit.
    return low.inv()
  }
}

data class FilePathComponents(val root: File, val segments: List<File>)
