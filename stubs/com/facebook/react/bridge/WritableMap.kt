// Stand-in for React Native's WritableMap (a native map in the app): a plain map of values.
package com.facebook.react.bridge

/**
 * A class here, while React Native's WritableMap is an interface.
 */
class WritableMap
{
  private val values: MutableMap<String, Any?> = HashMap()

  fun putDouble(key: String, value: Double)
  {
    values[key] = value
  }

  fun getDouble(name: String): Double
  {
    return values[name] as Double
  }
}
