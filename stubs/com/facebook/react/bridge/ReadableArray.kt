// Stand-in for React Native's ReadableArray (a native array in the app): a plain list of values.
package com.facebook.react.bridge

/**
 * Only getBoolean and getDouble here; React Native's ReadableArray is an interface that also
 * offers size, getString and more.
 */
class ReadableArray(private val values: List<Any?>)
{
  fun getBoolean(index: Int): Boolean
  {
    return values[index] as Boolean
  }

  fun getDouble(index: Int): Double
  {
    return (values[index] as Number).toDouble()
  }
}
